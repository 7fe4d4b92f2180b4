// Stand-in for Facebook's Sharer: the result type of a share.
package com.facebook.share

interface Sharer {
    /**
     * Facebook's Result also holds the post id.
     */
    class Result
}
