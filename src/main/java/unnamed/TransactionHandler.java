package unnamed;

/**
 * Receives the outcome of a queued request: Transport calls onSuccess with the decoded reply or
 * onFailure when every attempt failed, and dispatch for finished uploads and downloads.
 */
public interface TransactionHandler {
    void onSuccess(CirRequest request);

    void onFailure(CirRequest request);

    void dispatch(CirRequest request);
}
