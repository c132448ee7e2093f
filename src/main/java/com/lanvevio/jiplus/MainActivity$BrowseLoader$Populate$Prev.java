package com.lanvevio.jiplus;

    class MainActivity$BrowseLoader$Populate$Prev implements Runnable {
        final MainActivity$BrowseLoader$Populate populate;

        MainActivity$BrowseLoader$Populate$Prev(MainActivity$BrowseLoader$Populate populate) {
            this.populate = populate;
        }

        @Override
        public void run() {
            MainActivity$BrowseLoader browse = populate.browse;
            // Only offered when page is above 0, so the page never goes below 0.
            browse.activity.browseDirectory(browse.dir, browse.root, browse.page - 1);
        }
    }
