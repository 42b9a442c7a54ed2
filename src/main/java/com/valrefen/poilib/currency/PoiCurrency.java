/*
 * Describes a currency by ISO code, an ASCII and a UTF-8 symbol, the side of the amount the symbol
 * goes on and whether a space separates them, and renders an already formatted amount string with
 * those settings. The nested converter reads either a bare ISO code, resolved through
 * SupportedCurrency, or a full element with one child per field. It always writes the full element
 * form.
 */
package com.valrefen.poilib.currency;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

@Root(strict = false)
public class PoiCurrency
{
    @Element
    private String isoCode;
    @Element
    private String asciiSymbol;
    @Element
    private String utf8Symbol;
    @Element
    private Placement placement;
    @Element
    private Boolean hasSpaceBetween;

    /**
     * Left empty so the XML framework can create an instance and fill the annotated fields itself.
     */
    private PoiCurrency()
    {

    }

    public PoiCurrency(String isoCode, String asciiSymbol, String utf8Symbol, Placement placement, Boolean hasSpaceBetween){
        this.isoCode = isoCode;
        this.asciiSymbol = asciiSymbol;
        this.utf8Symbol = utf8Symbol;
        this.placement = placement;
        this.hasSpaceBetween = hasSpaceBetween;
    }

    public String getIsoCode()
    {
        return isoCode;
    }

    public String getAsciiSymbol()
    {
        return asciiSymbol;
    }

    public String getUtf8Symbol()
    {
        return utf8Symbol;
    }

    public Placement getPlacement()
    {
        return placement;
    }

    public Boolean getHasSpaceBetween()
    {
        return hasSpaceBetween;
    }

    public String getSpaceBetween()
    {
        // Unboxes hasSpaceBetween, so it must be non-null here; true gives a single space and
        // false the empty string.
        return hasSpaceBetween ? " " : "";
    }

    public String formatAmount(final String amount, final Boolean allowsUTF8)
    {
        final String localCurrencySymbol;
        // The UTF-8 symbol is used only when the caller allows it and the symbol is non-empty,
        // otherwise the ASCII symbol is used; allowsUTF8 is unboxed and must not be null.
        if (allowsUTF8 && utf8Symbol != null && !utf8Symbol.isEmpty())
        {
            localCurrencySymbol = utf8Symbol;
        }
        else
        {
            localCurrencySymbol = asciiSymbol;
        }
        final String spaceBetween = getSpaceBetween();
        // Any placement other than Right, including null, puts the symbol first: USD with "12.50"
        // gives "$12.50", while SEK gives "12.50 kr".
        return (placement == Placement.Right) ? amount + spaceBetween + localCurrencySymbol : localCurrencySymbol + spaceBetween + amount;
    }

    public static class PoiCurrencyConverter implements Converter<PoiCurrency>
    {
        @Override
        public PoiCurrency read(InputNode node) throws Exception
        {
            String isoTag = node.getValue();
            // A single-line value is a bare ISO code rather than a full element
            if (isoTag != null && !isoTag.contains("\n"))
            {
                // Codes are matched case-insensitively and unknown ones fall back to USD, so "sek"
                // yields SEK and "XYZ" yields USD.
                return SupportedCurrency.getCurrencyFromIsoCode(isoTag);
            }
            String isoCode = null;
            String asciiSymbol = null;
            String utf8Symbol = null;
            Placement placement = null;
            Boolean hasSpaceBetween = null;
    
            // Children are consumed in document order; unknown names are skipped and a repeated
            // name keeps its last value.
            InputNode n = node.getNext();
            while (n != null)
            {
                switch (n.getName())
                {
                case "isoCode":
                    isoCode = n.getValue();
                    break;
                case "asciiSymbol":
                    asciiSymbol = n.getValue();
                    break;
                case "utf8Symbol":
                    utf8Symbol = n.getValue();
                    break;
                case "placement":
                    // Only a case-insensitive "Right" maps to Right; any other text, e.g.
                    // "center", becomes Left.
                    placement = Placement.Right.name().equalsIgnoreCase(n.getValue()) ? Placement.Right : Placement.Left;
                    break;
                case "hasSpaceBetween":
                    // parseBoolean gives true only for "true" in any case; anything else,
                    // including a missing value, gives false.
                    hasSpaceBetween = Boolean.parseBoolean(n.getValue());
                    break;
                }
                n = node.getNext();
            }
    
            final PoiCurrency result = new PoiCurrency(isoCode, asciiSymbol, utf8Symbol, placement, hasSpaceBetween);
    
            // Without an ISO code the parsed symbols are discarded and the shared USD constant is
            // returned instead.
            return (isoCode == null || isoCode.isEmpty()) ? SupportedCurrency.USD : result;
        }
    
        @Override
        public void write(OutputNode node, PoiCurrency value) throws Exception
        {
            node.getChild("isoCode").setValue(value.isoCode);
            node.getChild("asciiSymbol").setValue(value.asciiSymbol);
            node.getChild("utf8Symbol").setValue(value.utf8Symbol);
            // placement and hasSpaceBetween are dereferenced here, so both must be set before
            // writing.
            node.getChild("placement").setValue(value.placement.name());
            node.getChild("hasSpaceBetween").setValue(value.hasSpaceBetween.toString());
        }
    }

}
