/* Stand-in for Play Core's ReviewInfo: an opaque token. */
package com.google.android.play.core.review;

public class ReviewInfo {
}
