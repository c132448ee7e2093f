package com.lanvevio.jiplus;

// Internal: runs layoutDialCells again with the attempt count increased; posted
// with a 16ms delay while dialOrbit has no usable size. After 4 attempts the
// layout task lays out with the size it has.
class DialCellsLayoutRetry implements Runnable {
    private final DialCellsLayoutTask task;

    DialCellsLayoutRetry(DialCellsLayoutTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // This goes back through layoutDialCells with the same sequence numbers, so staleness is
        // checked again before each retry.
        this.task.selector.layoutDialCells(this.task.cells, this.task.selection, this.task.expectedWidth, this.task.variant, this.task.seq, this.task.layoutSeq, this.task.attempt + 1);
    }
}
