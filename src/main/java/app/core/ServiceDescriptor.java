package app.core;

public interface ServiceDescriptor {
    String getName();

    int getPriority();
}
