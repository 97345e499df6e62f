/*
 * Four yes-or-no answers, one each for read, write, create and delete.
 */
package com.glide.communications;

public interface ISOAPACL {
    boolean canRead();

    boolean canWrite();

    boolean canCreate();

    boolean canDelete();
}
