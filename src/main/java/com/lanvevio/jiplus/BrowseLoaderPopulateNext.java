/*
 * Row action for the next page: reopens the same directory and root one page further, so
 * BrowseLoader lists again and shows the following 50 entries.
 */
package com.lanvevio.jiplus;

    class BrowseLoaderPopulateNext implements Runnable {
        final BrowseLoaderPopulate populate;

        BrowseLoaderPopulateNext(BrowseLoaderPopulate populate) {
            this.populate = populate;
        }

        @Override
        public void run() {
            BrowseLoader browse = populate.browse;
            // Only offered when entries remain past the current page.
            browse.activity.browseDirectory(browse.dir, browse.root, browse.page + 1);
        }
    }
