package com.spotify.autoscaler;

/** Starts the autoscaler service. */
public final class Main {
  private Main() {}

  /** The object graph of the service; {@link DaggerMain_AutoscalerComponent} implements it. */
  public interface AutoscalerComponent {
    Application configure();
  }

  public static void main(final String[] args) throws Exception {
    final Application application = DaggerMain_AutoscalerComponent.create().configure();
    Runtime.getRuntime().addShutdownHook(new Thread(application::stop));
    application.start();
  }
}
