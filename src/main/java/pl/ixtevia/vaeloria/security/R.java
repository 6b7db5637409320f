package pl.ixtevia.vaeloria.security;

public final class R {
    private R() {}
}
