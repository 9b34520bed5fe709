/*
 * Subtype of CertificateInfo that declares no members of its own.
 */
package app.core;

public interface ExtendedReader extends CertificateInfo {

}
