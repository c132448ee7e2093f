package com.lanvevio.jiplus;

    /**
     * Posts the export outcome to the UI thread.
     */
    class DiagExport implements Runnable {
        final MainActivity activity;
        // Holds the export error message; empty or null means success.
        final String[] result;

        DiagExport(MainActivity activity, String[] result) {
            this.activity = activity;
            this.result = result;
        }

        @Override
        public void run() {
            // result is read later on the UI thread, so it must be filled before this runs.
            activity.runOnUiThread(new DiagExportDone(this));
        }
    }
