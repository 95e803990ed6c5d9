package BelriVel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.jupiter.api.Test;

class DataMapTest {

    @Test
    void namesAreCaseInsensitiveAndKeepFirstCase() throws Exception {
        DataMap m = new DataMap();
        m.setValue("Subject", "a");
        m.setValue("SUBJECT", "b");
        assertEquals("b", m.getValue("subject"));
        assertEquals("Subject", m.getName(0));
    }

    @Test
    void hashAppendsAndReadsAllValues() throws Exception {
        DataMap m = new DataMap();
        m.setValue("to#", "x");
        m.setValue("to#", "y");
        assertEquals(Arrays.asList("x", "y"), m.getValues("to#", false));
        assertEquals(2, m.countOf("to"));
    }

    @Test
    void indexedNamesAreOneBasedAndPad() throws Exception {
        DataMap m = new DataMap();
        m.setValue("cc#3", "z");
        assertEquals(Arrays.asList("", "", "z"), m.getValues("cc", false));
        assertEquals("z", m.getValue("cc#3"));
        assertEquals("z", m.getValueAt("cc", true, 3));
        assertNull(m.getValue("cc#4"));
    }

    @Test
    void countSuffixIsReadOnly() throws Exception {
        DataMap m = new DataMap();
        m.add("a", "1");
        m.add("a", "2");
        assertEquals("2", m.getValue("a#c"));
        assertEquals("0", m.getValue("missing#c"));
        assertThrows(EngineException.class, () -> m.setValue("a#c", "5"));
    }

    @Test
    void prefixIsPartOfTheName() throws Exception {
        DataMap m = new DataMap();
        m.setValue("ews:Subject", "s");
        assertNull(m.getValue("Subject"));
        assertEquals("s", m.getValue("EWS:subject"));
    }

    @Test
    void wildcardReadsReturnMatchingNames() throws Exception {
        DataMap m = new DataMap();
        m.setValue("ews:Subject", "s");
        m.setValue("ews:Body", "b");
        m.setValue("Other", "o");
        assertEquals(Arrays.asList("ews:Subject", "ews:Body"), m.getValues("ews:*", false));
        assertEquals(Arrays.asList("ews:Subject", "ews:Body", "Other"), m.getValues(null, false));
        assertEquals(Arrays.asList("ews:Body"), m.getValues("ews:B?dy", false));
        m.remove("ews:*");
        assertEquals(Arrays.asList("Other"), m.getValues(null, false));
        m.remove("*");
        assertEquals(0, m.getValues(null, false).size());
    }

    @Test
    void setValueReplacesAndNullRemoves() throws Exception {
        DataMap m = new DataMap();
        m.add("a", "1");
        m.add("a", "2");
        m.setValue("a", "3");
        assertEquals(Arrays.asList("3"), m.getValues("a", false));
        m.setValue("a", null);
        assertNull(m.getValues("a", false));
    }

    @Test
    void setValueAtIsZeroBased() {
        DataMap m = new DataMap();
        m.setValueAt("n", "first", 0);
        m.setValueAt("n", "second", 1);
        assertEquals(Arrays.asList("first", "second"), m.getValues("n", false));
    }

    @Test
    void mergeAddsOnlyAbsentNames() {
        DataMap target = new DataMap();
        target.put("a", "keep");
        DataMap source = new DataMap();
        source.put("a", "other");
        source.put("b", "new");
        target.merge(source);
        assertEquals("keep", target.getValue("a"));
        assertEquals("new", target.getValue("b"));
    }

    @Test
    void putAllOverwrites() {
        DataMap target = new DataMap();
        target.put("a", "old");
        target.put("c", "stays");
        DataMap source = new DataMap();
        source.put("A", "new");
        target.putAll(source);
        assertEquals("new", target.getValue("a"));
        assertEquals("stays", target.getValue("c"));
    }

    @Test
    void copyKeepsNameAndTransferClearsSource() {
        DataMap source = new DataMap("row");
        source.put("a", "1");
        DataMap copy = DataMap.copy(source, false);
        copy.put("a", "2");
        assertEquals("row", copy.getName());
        assertEquals("1", source.getValue("a"));
        DataMap moved = DataMap.transfer(source, false);
        assertEquals("1", moved.getValue("a"));
        assertEquals(0, source.getValues(null, false).size());
    }

    @Test
    void strictReadWithSeveralValuesNeedsAnIndex() throws Exception {
        DataMap m = new DataMap();
        m.add("to", "x");
        m.add("to", "y");
        ServiceException e = assertThrows(ServiceException.class, () -> m.getValue("to", true));
        assertEquals("rsb:item", e.getCode());
        assertTrue(e.getMessage().contains("attrname#1"));
        assertEquals("x", m.getValue("to", false));
        assertEquals("y", m.getValue("to#2", true));
        assertEquals("x", m.getValue("to"));
    }

    @Test
    void getIntOfEmptyIsZero() throws Exception {
        DataMap m = new DataMap();
        m.put("n", "");
        m.put("k", "42");
        assertEquals(0, m.getInt("n", true));
        assertEquals(42, m.getInt("k", true));
        assertEquals(0, m.getInt("missing", true));
    }

    @Test
    void recordItemPrefixesNamesOnWrite() throws Exception {
        DataMap m = new DataMap();
        RsbItem item = new RsbItem(m, true);
        item.setPrefix("ews");
        item.setValue("Subject", "s");
        item.setValue("other:Size", "5");
        item.addValue("To", "x");
        item.setValueAt("Cc", "c", 1);
        assertEquals("s", m.getValue("ews:Subject"));
        assertEquals("5", m.getValue("other:Size"));
        assertEquals("x", m.getValue("ews:To"));
        assertEquals(Arrays.asList("", "c"), m.getValues("ews:Cc", false));
        assertArrayEquals(new String[] {"ews:Subject", "other:Size", "ews:To", "ews:Cc"}, item.getNames());
        assertEquals("c", item.getValueAt("ews:Cc", 1));
    }

    @Test
    void recordItemIsReadOnlyUnlessWritable() throws Exception {
        DataMap m = new DataMap();
        m.put("a", "1");
        RecordItem item = new RecordItem(m);
        assertEquals("1", item.getValue("a"));
        assertThrows(ReadOnlyItemException.class, () -> item.setValue("a", "2"));
        assertThrows(ReadOnlyItemException.class, () -> item.addValue("a", "2"));
        assertThrows(ReadOnlyItemException.class, () -> item.remove("a"));
        assertThrows(ReadOnlyItemException.class, () -> item.setValues("a", new Vector()));
        assertEquals("1", m.getValue("a"));
    }

    @Test
    void recordItemCopyFromReplacesContent() throws Exception {
        DataMap target = new DataMap();
        target.put("old", "x");
        DataMap source = new DataMap();
        source.put("a", "1");
        new RecordItem(target, true).copyFrom(new RecordItem(source));
        assertNull(target.getValue("old"));
        assertEquals("1", target.getValue("a"));
    }
}
