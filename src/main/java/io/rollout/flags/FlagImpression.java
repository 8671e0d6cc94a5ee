/*
 * Groups a reporting value, an experiment and a context into one object, in final fields set once,
 * so a single argument can carry all three to the impression callback.
 */
package io.rollout.flags;

import io.rollout.context.Context;
import io.rollout.models.Experiment;
import io.rollout.models.ReportingValue;

public class FlagImpression {
  private final ReportingValue value;
  private final Experiment experiment;
  private final Context context;

  /**
   * Stores the three references exactly as given, without null checks or copies, so the getters
   * return these same objects.
   */
  public FlagImpression(ReportingValue value, Experiment experiment, Context context) {
    this.value = value;
    this.experiment = experiment;
    this.context = context;
  }

  public ReportingValue getValue() {
    return value;
  }

  public Experiment getExperiment() {
    return experiment;
  }

  public Context getContext() {
    return context;
  }
}
