package com.valrefen.poilib.currency;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Objects;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

@Root(strict = false)
public class PoiDecimalFormat implements Serializable
{
    public static final char EMPTY_CHARACTER = '\u0000';
    @Element
    private char groupDelimiter;
    @Element
    private char decimalDelimiter;

    private transient DecimalFormat decimalFormat;

    public PoiDecimalFormat(final char groupDelimiter, final char decimalDelimiter)
    {
        this.groupDelimiter = groupDelimiter;
        this.decimalDelimiter = decimalDelimiter;

        setDecimalFormat();
    }

    private void setDecimalFormat()
    {
        DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
        symbols.setDecimalSeparator(decimalDelimiter);
        symbols.setMonetaryDecimalSeparator(decimalDelimiter);
        symbols.setGroupingSeparator(groupDelimiter);
        decimalFormat = new DecimalFormat("#,##0.00", symbols);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        setDecimalFormat();
    }

    public DecimalFormat getDecimalFormat()
    {
        return decimalFormat;
    }

    public String format(double d) {
        return decimalFormat.format(d);
    }

    public char getGroupDelimiter()
    {
        return groupDelimiter;
    }

    public char getDecimalDelimiter()
    {
        return decimalDelimiter;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
       
        PoiDecimalFormat that = (PoiDecimalFormat) obj;
       
        return groupDelimiter == that.groupDelimiter && decimalDelimiter == that.decimalDelimiter;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(groupDelimiter, decimalDelimiter);
    }
    
    public static class PoiDecimalFormatConverter implements Converter<PoiDecimalFormat>
    {
        private final static String GROUP_DELIMITER = "groupDelimiter";
        private final static String DECIMAL_DELIMITER = "decimalDelimiter";
    
        @Override
        public PoiDecimalFormat read(InputNode node) throws Exception
        {
            String delimiter = node.getValue();
    
            switch (delimiter == null ? "" : delimiter)
            {
                case "PERIOD":
                    return SupportedDecimalFormat.PERIOD;
                case "COMMA":
                    return SupportedDecimalFormat.COMMA;
                case "SPACE":
                    return SupportedDecimalFormat.SPACE;
                default:
                    String groupDelimiter = null;
                    String decimalDelimiter = null;
        
                    InputNode n = node.getNext();
                    while (n != null)
                    {
                        if (n.getName().equals(GROUP_DELIMITER))
                        {
                            groupDelimiter = n.getValue();
                        }
                        else if (n.getName().equals(DECIMAL_DELIMITER))
                        {
                            decimalDelimiter = n.getValue();
                        }
                        n = node.getNext();
                    }
        
                    char group = recoverFirstCharacter(groupDelimiter);
                    char decimal = recoverFirstCharacter(decimalDelimiter);
        
                    return new PoiDecimalFormat(group, decimal);
            }
        }
    
        private char recoverFirstCharacter(final String input)
        {
            if (input != null && !input.isEmpty())
            {
                return input.charAt(0);
            }
            return EMPTY_CHARACTER;
        }
    
        @Override
        public void write(OutputNode node, PoiDecimalFormat value) throws Exception
        {
            node.getChild(GROUP_DELIMITER).setValue(String.valueOf(value.groupDelimiter));
            node.getChild(DECIMAL_DELIMITER).setValue(String.valueOf(value.decimalDelimiter));
        }
    }
}
