package app.fragments;

/**
 * Result listeners that run an action and ignore the result bundle.
 */
final class ResultActions
{
    private ResultActions()
    {
    }

    static void register(FragmentHost host, String requestKey, Runnable action)
    {
        host.addResultListener(requestKey, result -> action.run());
    }
}
