package com.elvalio.itelmobiledialer.signalling;

/**
 * One queued subscription of SubscriptionSender: type 0 subscribes the entries of content, type 1
 * unsubscribes the number in content.
 */
final class PendingSubscription {

    final int type;

    final String content;

    PendingSubscription(SubscriptionSender sender, int type, String content) {
        this.type = type;
        this.content = content;
    }
}
