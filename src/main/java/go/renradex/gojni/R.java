package go.renradex.gojni;

public final class R {
  private R() {}
}
