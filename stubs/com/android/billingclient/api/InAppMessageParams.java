// Stand-in for the Google Play Billing Library, which no registry here serves (see README.md).
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

public final class InAppMessageParams {
    final Set<Integer> categoriesToShow = new HashSet<>();

    /**
     * Lacks the real UNKNOWN_IN_APP_MESSAGE_CATEGORY_ID; TRANSACTIONAL keeps its real value.
     */
    public @interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final InAppMessageParams params = new InAppMessageParams();

        public Builder addInAppMessageCategoryToShow(int inAppMessageCategoryId) {
            params.categoriesToShow.add(inAppMessageCategoryId);
            return this;
        }

        public InAppMessageParams build() {
            return params;
        }
    }
}
