package device.keys;

/**
 * The TWCA crypto component given to CertSigner.twcaComponent (see HashTypeConfigurator).
 */
public interface HashConfigurator {
}
