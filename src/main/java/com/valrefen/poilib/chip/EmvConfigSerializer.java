/*
 * Converts the four EMV configuration table classes to and from XML through one shared Simple XML
 * Persister. The constructor binds a TablesConverter to each class in a Registry, and the
 * RegistryStrategy makes the persister use those converters for them. Reading walks the document's
 * child elements into the tables' general config, AID blocks and key blocks. Writing emits those
 * three parts in that order.
 */
package com.valrefen.poilib.chip;

import org.simpleframework.xml.convert.Converter;
import org.simpleframework.xml.convert.Registry;
import org.simpleframework.xml.convert.RegistryStrategy;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.InputNode;
import org.simpleframework.xml.stream.OutputNode;

import java.io.InputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Reads and writes EMV configuration files (XML).
 */
public final class EmvConfigSerializer {

    /**
     * Created when the class loads, so a binding failure surfaces from class initialisation, with
     * the IllegalStateException as its cause.
     */
    private static final EmvConfigSerializer INSTANCE = new EmvConfigSerializer();

    private final Persister persister;

    private EmvConfigSerializer() {
        final Registry registry = new Registry();
        // Registry.bind declares a checked Exception, which is why it is wrapped here.
        try {
            registry.bind(EmvContactData.class, new TablesConverter<>(EmvContactData::new));
            registry.bind(EmvClessData.class, new TablesConverter<>(EmvClessData::new));
            registry.bind(EmvUkContactData.class, new TablesConverter<>(EmvUkContactData::new));
            registry.bind(EmvUkClessData.class, new TablesConverter<>(EmvUkClessData::new));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        persister = new Persister(new RegistryStrategy(registry));
    }

    public static EmvConfigSerializer getInstance() {
        return INSTANCE;
    }

    public <T> T deserialize(final Class<T> type, final String xml) throws Exception {
        // The false argument turns off strict mode, so elements and attributes without a mapping
        // are ignored instead of failing the read.
        return persister.read(type, xml, false);
    }

    public <T> T deserialize(final Class<T> type, final InputStream xml) throws Exception {
        return persister.read(type, xml, false);
    }

    public String serialize(final Object value) throws Exception {
        final StringWriter writer = new StringWriter();
        persister.write(value, writer);
        return writer.toString();
    }

    /**
     * The blocks as &lt;terminalGeneralConfig&gt;, &lt;terminalAidConfigs&gt; with one
     * &lt;terminalAidConfig&gt; each and &lt;terminalCpaKeyConfigs&gt; with one
     * &lt;terminalCpaKeyConfig&gt; each; in a block, &lt;tag id="9F06"&gt;A0000000031010&lt;/tag&gt;
     * for each tag, the id in hex, and &lt;dynamicReaderLimits&gt; with one
     * &lt;dynamicReaderLimit&gt; of tags each. Other elements are skipped.
     */
    private static final class TablesConverter<T extends EmvConfigTables> implements Converter<T> {
        /**
         * Makes the empty tables object that each read fills.
         */
        private final Supplier<T> factory;

        TablesConverter(final Supplier<T> factory) {
            this.factory = factory;
        }

        @Override
        public T read(final InputNode node) throws Exception {
            final T tables = factory.get();
            // getNext gives child elements one at a time and null after the last; unknown names
            // are skipped so the reader moves past their contents.
            InputNode child = node.getNext();
            while (child != null) {
                switch (child.getName()) {
                    case "terminalGeneralConfig":
                        readTags(child, tables.terminalGeneralConfig);
                        break;
                    case "terminalAidConfigs":
                        readBlocks(child, tables.terminalAidConfigs);
                        break;
                    case "terminalCpaKeyConfigs":
                        readBlocks(child, tables.terminalCpaKeyConfigs);
                        break;
                    default:
                        child.skip();
                        break;
                }
                child = node.getNext();
            }
            return tables;
        }

        /**
         * Every child becomes one block whatever its name, appended in document order.
         */
        private static void readBlocks(final InputNode node, final List<TerminalBaseConfig> blocks) throws Exception {
            InputNode child = node.getNext();
            while (child != null) {
                final TerminalBaseConfig block = new TerminalBaseConfig();
                readTags(child, block);
                blocks.add(block);
                child = node.getNext();
            }
        }

        private static void readTags(final InputNode node, final TerminalBaseConfig block) throws Exception {
            InputNode child = node.getNext();
            while (child != null) {
                // Each set under dynamicReaderLimits is read into a scratch block, and only its
                // tag map is kept.
                if ("dynamicReaderLimits".equals(child.getName())) {
                    InputNode limits = child.getNext();
                    while (limits != null) {
                        final TerminalBaseConfig set = new TerminalBaseConfig();
                        readTags(limits, set);
                        block.getDynamicReaderLimits().add(set.getMap());
                        limits = child.getNext();
                    }
                } else {
                    // Other children need an id attribute read as hex, e.g. id="9F06" gives key
                    // 0x9F06 (40710); a non-hex id throws NumberFormatException. Missing text
                    // becomes the empty string, and whitespace around ids and values is trimmed.
                    final InputNode id = child.getAttribute("id");
                    if (id == null) {
                        throw new IllegalArgumentException("EMV config tag without id");
                    }
                    final String value = child.getValue();
                    block.put(Long.parseLong(id.getValue().trim(), 16), value == null ? "" : value.trim());
                }
                child = node.getNext();
            }
        }

        @Override
        public void write(final OutputNode node, final T value) throws Exception {
            // Output mirrors the read: the general block, then one terminalAidConfig per AID
            // block, then one terminalCpaKeyConfig per key block.
            writeTags(node.getChild("terminalGeneralConfig"), value.terminalGeneralConfig);
            final OutputNode aids = node.getChild("terminalAidConfigs");
            for (TerminalBaseConfig block : value.terminalAidConfigs) {
                writeTags(aids.getChild("terminalAidConfig"), block);
            }
            final OutputNode keys = node.getChild("terminalCpaKeyConfigs");
            for (TerminalBaseConfig block : value.terminalCpaKeyConfigs) {
                writeTags(keys.getChild("terminalCpaKeyConfig"), block);
            }
        }

        private static void writeTags(final OutputNode node, final TerminalBaseConfig block) throws Exception {
            writeTags(node, block.getMap());
            // dynamicReaderLimits is written only when the block has at least one set, each set as
            // a dynamicReaderLimit of tag elements.
            if (!block.getDynamicReaderLimits().isEmpty()) {
                final OutputNode limits = node.getChild("dynamicReaderLimits");
                for (Map<Long, String> set : block.getDynamicReaderLimits()) {
                    final OutputNode limit = limits.getChild("dynamicReaderLimit");
                    writeTags(limit, set);
                    limit.commit();
                }
                limits.commit();
            }
            // commit closes each element once its content is written.
            node.commit();
        }

        private static void writeTags(final OutputNode node, final Map<Long, String> tags) throws Exception {
            for (Map.Entry<Long, String> entry : tags.entrySet()) {
                final OutputNode child = node.getChild("tag");
                // Keys go out as upper-case hex without leading zeros, matching the hex parse in
                // readTags, e.g. 40710 becomes "9F06".
                child.setAttribute("id", Long.toHexString(entry.getKey()).toUpperCase());
                child.setValue(entry.getValue());
                child.commit();
            }
        }
    }
}
