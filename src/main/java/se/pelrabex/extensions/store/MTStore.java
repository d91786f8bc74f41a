package se.pelrabex.extensions.store;

import java.util.List;

/**
 * The store of models that the program works on.
 */
public interface MTStore {

    MTServer getServer();

    MTLanguage getCurrentLanguage();

    List<MTCompleteModel> getModels();
}
