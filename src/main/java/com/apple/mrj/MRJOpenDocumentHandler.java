package com.apple.mrj;

/**
 * Empty marker interface in the com.apple.mrj package; it declares no methods.
 */
public interface MRJOpenDocumentHandler {
}
