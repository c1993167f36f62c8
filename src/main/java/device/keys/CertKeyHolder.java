package device.keys;

/**
 * Holds the keys that protect the certificate key passwords (see DeviceFeatureKeyProvider).
 */
public interface CertKeyHolder {
}
