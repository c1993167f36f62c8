package fido;

/**
 * The settings of the TWID core that the sign service's jobs read; RequestState holds them.
 */
public interface RequestData {
}
