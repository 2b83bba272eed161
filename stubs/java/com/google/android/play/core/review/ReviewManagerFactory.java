/* Stand-in for Play Core's ReviewManagerFactory: the Play Store is absent, so its manager's flows fail. */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            public Task<ReviewInfo> requestReviewFlow() {
                return new Task<>(false, null);
            }

            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo info) {
                return new Task<>(false, null);
            }
        };
    }
}
