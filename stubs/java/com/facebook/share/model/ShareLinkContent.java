/* Stand-in for the Facebook SDK's ShareLinkContent (only its class is named). */
package com.facebook.share.model;

public final class ShareLinkContent {
}
