package net.mivorio.dev715649.app1009484;

/**
 * Marks a component that loads and saves data in the background.
 */
public interface LoadingTask {
}
