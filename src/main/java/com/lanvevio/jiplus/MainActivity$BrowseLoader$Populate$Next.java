package com.lanvevio.jiplus;

    class MainActivity$BrowseLoader$Populate$Next implements Runnable {
        final MainActivity$BrowseLoader$Populate populate;

        MainActivity$BrowseLoader$Populate$Next(MainActivity$BrowseLoader$Populate populate) {
            this.populate = populate;
        }

        @Override
        public void run() {
            MainActivity$BrowseLoader browse = populate.browse;
            // Only offered when entries remain past the current page.
            browse.activity.browseDirectory(browse.dir, browse.root, browse.page + 1);
        }
    }
