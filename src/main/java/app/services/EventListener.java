package app.services;

/**
 * Hears what AuthManager reports: "isAuthenticated", "isConnectedToDatabase" and "dataChanged", each with its
 * value.
 */
public interface EventListener {
    void publish(String event, Object value);
}
