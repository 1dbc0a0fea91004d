// Stand-in for the host engine's model type, which this project does not hold.
package io.toro.gloop.object.property;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.Writer;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * An ordered set of properties, itself a property whose value is the model. A property named
 * {@code prefix:name} is found as {@code prefix_name}.
 */
public class GloopModel extends GloopObject {

    private static final ObjectMapper JSON = new ObjectMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);
    private static final ObjectMapper YAML = new YAMLMapper().configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

    private final Map<String, GloopObject> properties = new LinkedHashMap<>();
    private String namespaceUri;

    /**
     * Every model of this stand-in accepts any property, so the host's flag is not read.
     */
    public GloopModel(String name, boolean allowExtraProperties) {
        super(name, null);
    }

    public GloopModel(String name, List<GloopObject> properties) {
        this(name, true);
        addProperties(properties);
    }

    @Override
    public Object getValue() {
        return this;
    }

    public void setNamespaceUri(String namespaceUri) {
        this.namespaceUri = namespaceUri;
    }

    /**
     * The host checks required properties when a model is validated; this stand-in does not.
     */
    public void setRequired(boolean required) {
    }

    public void addChild(GloopObject child) {
        properties.put(child.getName().replace(':', '_'), child);
    }

    public void addProperties(Collection<GloopObject> children) {
        children.forEach(this::addChild);
    }

    public Collection<GloopObject> getGloopProperties() {
        return properties.values();
    }

    /**
     * Returns the property's value, a model being its own value, or null when there is none.
     */
    public Object getProperty(String name) {
        final GloopObject property = properties.get(name);
        return property == null ? null : property.getValue();
    }

    /**
     * Replaces the property of that name, else adds one. A {@link GloopObject} value keeps its
     * own name; any other value is wrapped.
     */
    public void setProperty(String name, Object value) {
        properties.put(name, value instanceof GloopObject ? (GloopObject) value : new GloopObject(name, value));
    }

    /**
     * Writes the properties as a JSON object. The two last flags are host options that this
     * stand-in does not offer.
     */
    public void asJson(Writer writer, boolean pretty, boolean ignored, boolean ignoredToo) throws IOException {
        (pretty ? JSON.writerWithDefaultPrettyPrinter() : JSON.writer()).writeValue(writer, plain(this));
    }

    public void asYaml(Writer writer) throws IOException {
        YAML.writeValue(writer, plain(this));
    }

    /**
     * Writes the model as an element of its own name, with an element per property. Lists
     * become repeated elements, and a model's namespace URI is declared for its prefix.
     */
    public void asXml(Writer writer) throws IOException {
        try {
            final XMLStreamWriter xml = XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
            writeXml(xml, getName(), this);
            xml.flush();
        } catch (XMLStreamException e) {
            throw new IOException(e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof GloopModel) {
            final Map<String, Object> map = new LinkedHashMap<>();
            ((GloopModel) value).properties.forEach((name, property) -> map.put(name, plain(property.getValue())));
            return map;
        }
        if (value instanceof List) {
            return ((List<?>) value).stream().map(GloopModel::plain).collect(Collectors.toList());
        }
        return value;
    }

    private static void writeXml(XMLStreamWriter xml, String name, Object value) throws XMLStreamException {
        if (value instanceof List) {
            for (final Object item : (List<?>) value) {
                writeXml(xml, name, item);
            }
            return;
        }
        final String uri = value instanceof GloopModel ? ((GloopModel) value).namespaceUri : null;
        if (uri == null) {
            xml.writeStartElement(name);
        } else {
            final int colon = name.indexOf(':');
            final String prefix = colon < 0 ? "" : name.substring(0, colon);
            xml.writeStartElement(prefix, name.substring(colon + 1), uri);
            if (!uri.equals(xml.getNamespaceContext().getNamespaceURI(prefix))) xml.writeNamespace(prefix, uri);
        }
        if (value instanceof GloopModel) {
            for (final GloopObject property : ((GloopModel) value).properties.values()) {
                writeXml(xml, property.getName(), property.getValue());
            }
        } else if (value instanceof byte[]) {
            xml.writeCharacters(Base64.getEncoder().encodeToString((byte[]) value));
        } else if (value != null) {
            xml.writeCharacters(value.toString());
        }
        xml.writeEndElement();
    }
}
