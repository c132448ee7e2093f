/*
 * Reloads the browser with the same dir and root and the page one lower. The row is only added
 * when page is above 0, so the page never goes negative.
 */
package com.lanvevio.jiplus;

    class BrowseLoaderPopulatePrev implements Runnable {
        final BrowseLoaderPopulate populate;

        BrowseLoaderPopulatePrev(BrowseLoaderPopulate populate) {
            this.populate = populate;
        }

        @Override
        public void run() {
            BrowseLoader browse = populate.browse;
            browse.activity.browseDirectory(browse.dir, browse.root, browse.page - 1);
        }
    }
