/*
 * Callback contract whose implementers receive a FlagImpression object on every call and decide
 * how to handle it.
 */
package io.rollout.client;

import io.rollout.flags.FlagImpression;

public interface FlagImpressionNotifier {
  void onFlagImpression(FlagImpression flagImpression);
}
