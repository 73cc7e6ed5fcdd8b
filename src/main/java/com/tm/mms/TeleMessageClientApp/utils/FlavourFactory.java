package com.tm.mms.TeleMessageClientApp.utils;

/**
 * The flavour's request factory. This flavour adds no request types, so everything comes from the
 * base.
 */
public class FlavourFactory extends FlavourFactoryBase {

    /**
     * Created eagerly when the class loads, so instance() never returns null.
     */
    static FlavourFactory _instance = new FlavourFactory();

    public static FlavourFactory instance() {
        return _instance;
    }
}
