/*
 * Declares a package-private target for byte blocks, each tagged with an extension string, plus
 * open state, a block count and status reports.
 */
package BelriVel;

interface ByteSink {
    void writeBlock(String extension, byte[] bytes, int offset, int length);

    void appendBlock(String extension, byte[] bytes, int offset, int length);

    boolean isOpen();

    int getBlockCount();

    void reportStatus(int level, String message, String detail);
}
