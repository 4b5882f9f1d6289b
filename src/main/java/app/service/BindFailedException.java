package app.service;

// Class representing an exception thrown when service binding fails
public final class BindFailedException extends RuntimeException {
    // Constructor for BindFailedException
    public BindFailedException() {
        // The message is fixed, so it carries no cause and no service name.
        super("Failed to bind to the service.");
    }
}
