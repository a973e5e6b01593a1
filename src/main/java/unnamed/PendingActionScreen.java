package unnamed;

/**
 * A screen that started an add-contact request and finishes by itself when the answer comes
 * (CommunityController.onContactAdded calls complete() instead of closing it).
 */
public interface PendingActionScreen {
    void complete();
}
