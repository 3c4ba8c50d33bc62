/*
 * Implements the jsch SignatureEdDSA contract with a constructor and methods that all throw
 * UnsupportedOperationException saying Java 15 or later is required, so this class never signs or
 * verifies anything.
 */
package com.jcraft.jsch.jce;

abstract class SignatureEdDSA implements com.jcraft.jsch.SignatureEdDSA{

  /**
   * Because the class is abstract, any subclass constructor calls this one first, so every attempt
   * at construction fails here.
   */
  public SignatureEdDSA(){
    throw new UnsupportedOperationException("SignatureEdDSA requires Java15+.");
  }

  public void init() {
    throw new UnsupportedOperationException("SignatureEdDSA requires Java15+.");
  }

  public void setPubKey(byte[] pub) {
    throw new UnsupportedOperationException("SignatureEdDSA requires Java15+.");
  }

  public void setPrvKey(byte[] s) {
    throw new UnsupportedOperationException("SignatureEdDSA requires Java15+.");
  }

  public byte[] sign(){
    throw new UnsupportedOperationException("SignatureEdDSA requires Java15+.");
  }

  public void update(byte[] H) {
    throw new UnsupportedOperationException("SignatureEdDSA requires Java15+.");
  }

  public boolean verify(byte[] sig) {
    throw new UnsupportedOperationException("SignatureEdDSA requires Java15+.");
  }
}
