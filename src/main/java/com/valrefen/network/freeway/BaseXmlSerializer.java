/*
 * Wraps one Simple XML Persister so subclasses can turn request objects into XML strings and read
 * responses back into objects. The constructor registers a converter for the model value types and
 * for URL. For the two secret-holding string types, the maskSecrets flag picks which converter
 * class is bound. serialize writes the object and then strips empty elements from the text, while
 * both deserialize overloads read straight from the source with the same converters. All calls on
 * an instance share its one Persister.
 */
package com.valrefen.network.freeway;

import com.valrefen.network.cardstor.models.CardStorOperation;
import com.valrefen.network.freeway.models.AuthServiceTransType;
import com.valrefen.network.freeway.models.AuthType;
import com.valrefen.network.freeway.models.CardType;
import com.valrefen.network.freeway.models.CreditServiceTransType;
import com.valrefen.network.freeway.models.CvvCodeIndicatorType;
import com.valrefen.network.freeway.models.DeviceTransactionProperties;
import com.valrefen.network.freeway.models.EciCommerceIndicator;
import com.valrefen.network.freeway.models.EodLevel;
import com.valrefen.network.freeway.models.GoodsIndicatorType;
import com.valrefen.network.freeway.models.IndustryDataType;
import com.valrefen.network.freeway.models.PosEncryptionMode;
import com.valrefen.network.freeway.models.PosEntryModeType;
import com.valrefen.network.freeway.models.PosMsrType;
import com.valrefen.network.freeway.models.PromoServiceAction;
import com.valrefen.network.freeway.models.VoidServiceReason;
import com.valrefen.network.freeway.models.YesNoParam;

import java.io.Reader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

/**
 * Subclasses choose the output Format and the masking choice through one of the two constructors.
 */
public abstract class BaseXmlSerializer {
    /**
     * The RegistryStrategy keeps a reference to the registry, so the binds made after this
     * Persister is built still take effect.
     */
    private final Persister mSerializer;

    /**
     * Defaults to the raw converters for SecretString and MaskedString.
     */
    public BaseXmlSerializer(Format format) {
        this(format, false);
    }

    public BaseXmlSerializer(Format format, boolean maskSecrets) {
        Registry registry = new Registry();
        RegistryStrategy strategy = new RegistryStrategy(registry);
        this.mSerializer = new Persister(strategy, format);

        // Held as Object and cast to a raw Class at bind time so either converter class can be
        // passed to the same call.
        Object secretStringConverter;

        try {
            registry.bind(PosEntryModeType.class, PosEntryModeType.PosEntryModeTypeConverter.class);
            registry.bind(YesNoParam.class, YesNoParam.YesNoParamConverter.class);
            registry.bind(PosEncryptionMode.class, PosEncryptionMode.PosEncryptionModeConverter.class);
            registry.bind(PosMsrType.class, PosMsrType.PosMsrTypeConverter.class);

            registry.bind(AuthServiceTransType.class, AuthServiceTransType.AuthServiceTransTypeConverter.class);
            registry.bind(AuthType.class, AuthType.AuthTypeConverter.class);
            registry.bind(EciCommerceIndicator.class, EciCommerceIndicator.EciCommerceIndicatorConverter.class);
            registry.bind(IndustryDataType.class, IndustryDataType.IndustryDataTypeConverter.class);

            registry.bind(CardType.class, CardType.CardTypeConverter.class);
            registry.bind(CardStorOperation.class, CardStorOperation.CardStorOperationConverter.class);

            registry.bind(CvvCodeIndicatorType.class, CvvCodeIndicatorType.CvvCodeIndicatorTypeConverter.class);
            registry.bind(GoodsIndicatorType.class, GoodsIndicatorType.GoodsIndicatorTypeConverter.class);

            registry.bind(VoidServiceReason.class, VoidServiceReason.VoidServiceReasonConverter.class);
            registry.bind(CreditServiceTransType.class, CreditServiceTransType.CreditServiceTransTypeConverter.class);

            // The flag only switches which converter class is bound; what each one writes is
            // defined in SecretString, and likewise in MaskedString below.
            if (maskSecrets) {
                secretStringConverter = SecretString.SecretStringConverter.class;
            } else {
                secretStringConverter = SecretString.RawSecretStringConverter.class;
            }

            registry.bind(SecretString.class, (Class) secretStringConverter);

            Object maskedStringConverter;

            if (maskSecrets) {
                maskedStringConverter = MaskedString.MaskedStringConverter.class;
            } else {
                maskedStringConverter = MaskedString.RawMaskedStringConverter.class;
            }

            registry.bind(MaskedString.class, (Class) maskedStringConverter);

            registry.bind(PromoServiceAction.class, PromoServiceAction.PromoServiceActionConverter.class);
            // URL values use the private UrlConverter defined at the end of this class.
            registry.bind(URL.class, UrlConverter.class);

            registry.bind(DeviceTransactionProperties.class, DeviceTransactionProperties.DeviceTransactionPropertiesConverter.class);
            registry.bind(EodLevel.class, EodLevel.EodLevelTypeConverter.class);


        } catch (Exception e) {
            // Any bind failure is wrapped unchecked, so a serializer is never left half-configured
            // and the constructors declare no checked exceptions.
            throw new RuntimeException("Cannot bind serialization/deserialization classes to XML converter!", e);
        }
    }

    /**
     * Writes the whole object first, then removes empty elements from the text. Any exception from
     * the Persister, such as a missing required value, passes straight to the caller.
     */
    public String serialize(Object requestObject) throws Exception {
        StringWriter stringWriter = new StringWriter();
        this.mSerializer.write(requestObject, stringWriter);
        return removeEmptyTags(stringWriter.toString());
    }

    /**
     * Unchecked cast: T is inferred at the call site, so a mismatch with clazz surfaces as a
     * ClassCastException in the caller, not here.
     */
    public <T> T deserialize(Class clazz, Reader source) throws Exception {
        return (T) this.mSerializer.read(clazz, source);
    }

    public <T> T deserialize(Class clazz, String source) throws Exception {
        return (T) this.mSerializer.read(clazz, source);
    }

    /**
     * The four patterns run once each, in order. They remove self-closing tags with no attributes,
     * self-closing tags whose only attribute is an xmlns URL, open-close pairs with nothing
     * between, and pairs with only whitespace between, each along with the whitespace before it.
     * For example, "<a>\n  <b/>\n  <c></c>\n</a>" loses "<b/>" to the first pattern and "<c></c>"
     * to the third, leaving "<a>\n</a>", which the fourth then removes, giving "". Tags with any
     * other attributes are never matched.
     */
    static private String removeEmptyTags(String serializedRequest) {
        String[] patterns = {"\\s*<\\w+/>", "\\s*<\\w+ xmlns=\"\\w+://(\\w+[.]*)*/\"/>", "\\s*<\\w+></\\w+>", "\\s*<\\w+>\n*\\s*</\\w+>"};
        for (String currentPattern : patterns) {
            Pattern pattern = Pattern.compile(currentPattern);
            Matcher matcher = pattern.matcher(serializedRequest);
            serializedRequest = matcher.replaceAll("");
        }
        return serializedRequest;
    }

    private static class UrlConverter implements Converter<URL> {


        /**
         * Read the XML node and create a corresponding object.
         *
         * @param node the node that contains the XML data required
         * @return this returns a newly constructed instance
         * @throws Exception thrown if the node is corrupt or invalid
         */
        @Override
        public URL read(InputNode node) throws Exception {
            // A malformed value yields null instead of an exception, so the field stays null and
            // the rest of the document still reads.
            try {
                return new URL(node.getValue());
            } catch (MalformedURLException e) {
                return null;
            }
        }

        /**
         * Write the raw XML needed to represent the supplied source object.
         *
         * @param node   this is the node used as the substructure
         * @param source this is the source object to be serialized
         * @throws Exception thrown if there is an exception writing data
         */
        @Override
        public void write(OutputNode node, URL source) throws Exception {
            // Writes URL.toString(), which is the same text form that read() parses back.
            node.setValue(source.toString());
        }
    }
}
