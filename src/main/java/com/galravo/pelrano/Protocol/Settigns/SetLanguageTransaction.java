/*
 * Sends the device's current locale language to the server. The language is placed in the request
 * path, and no request body is sent.
 */
package com.galravo.pelrano.Protocol.Settigns;

import com.google.gson.reflect.TypeToken;
import com.galravo.Protocol.IRequestContainer;
import com.galravo.pelrano.PelraNoApp;
import com.galravo.pelrano.Protocol.AbstractAppTransaction;
import com.galravo.pelrano.Protocol.BaseObjectWrapperResponse;

public class SetLanguageTransaction extends AbstractAppTransaction<IRequestContainer, String> {

    public SetLanguageTransaction() {
        // The path is fixed when the object is constructed, so a transaction created before a
        // locale change still sends the old language.
        super(String.format("mobile/customer/language/%s", getLanguage()), null, new TypeToken<BaseObjectWrapperResponse<String>>(){});
    }

    private static String getLanguage() {
        final String currLang = PelraNoApp.getInstance().getAppConfig().getLocale().getLanguage();
        return "iw".equals(currLang) ? "he" : currLang; // Hebrew defaults to "iw"
    }

    @Override
    public IRequestContainer composeRequest() {
        // No request container is built; the language travels only in the path.
        return null;
    }
}
