package io.rollout.client;

/**
 * Common marker interface for representing proxy configurations.
 */
public interface IProxyConfig {

}
