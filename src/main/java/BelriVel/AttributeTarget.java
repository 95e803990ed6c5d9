package BelriVel;

/** An attribute reference of a keyword resolved to its item and name: "item.attr", or an attribute of the current item. */
class AttributeTarget {

    final DataMap item;
    final String name;

    private AttributeTarget(DataMap item, String name) {
        this.item = item;
        this.name = name;
    }

    /** Resolves for reading; the item is null when the named item does not exist. */
    static AttributeTarget find(ScriptExecutionContext ctx, String itemName, String ref) {
        // An explicit item name takes the whole ref as the attribute name, dots included.
        if (!StringUtil.isEmpty(itemName)) {
            return new AttributeTarget(ctx.getItem(itemName), ref);
        }
        int dot = ref == null ? -1 : ref.indexOf('.');
        // Only a dot after the first character splits: "order.id" names attribute id of item
        // order, while ".id" stays a plain name.
        if (dot > 0) {
            DataMap named = ctx.getItem(ref.substring(0, dot));
            if (named != null) {
                return new AttributeTarget(named, ref.substring(dot + 1));
            }
        }
        // When no item is named by the prefix, the whole ref, dot included, is read from the
        // current item.
        return new AttributeTarget(ctx.getCurrentItem(), ref);
    }

    /** Resolves for writing; a named item that does not exist is created. */
    static AttributeTarget create(ScriptExecutionContext ctx, String itemName, String ref) {
        if (!StringUtil.isEmpty(itemName)) {
            return new AttributeTarget(ctx.getOrCreateMap(itemName), ref);
        }
        int dot = ref == null ? -1 : ref.indexOf('.');
        // The prefix item is created, so unlike find there is no fallback to the current item.
        if (dot > 0) {
            return new AttributeTarget(ctx.getOrCreateMap(ref.substring(0, dot)), ref.substring(dot + 1));
        }
        return new AttributeTarget(ctx.getCurrentItem(), ref);
    }
}
