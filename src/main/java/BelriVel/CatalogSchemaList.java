package BelriVel;

/**
 * A sorted collection of catalog/schema entries.
 */
public class CatalogSchemaList extends SortedCollection
{
	/**
	 * Constructs the empty list.
	 */
	public CatalogSchemaList()
	{
		super(new CatalogEntry[0]);
	}

	public CatalogSchemaList(CatalogEntry[] aoEntries)
	{
		super(aoEntries);
	}

	public CatalogEntry getEntry(int nIndex) throws CoreException
	{
		return (CatalogEntry) getItem(nIndex);
	}

	/**
	 * Passing a CatalogEntry[] of the current size is what makes the cast to CatalogEntry[] valid.
	 */
	public CatalogEntry[] toArray() throws Exception
	{
		return (CatalogEntry[]) items.toArray(new CatalogEntry[items.size()]);
	}

	/**
	 * Gets the position of a catalog/schema pair or -1 if not found.
	 * 
	 * @param pszCatalog Name of the catalog to look for.
	 * @param pszSchema Name of the schema to look for.
	 * @return The index within this list of the catalog/schema pairing, or -1 if it is not there.
	 */
	public int indexOfEntry(String pszCatalog, String pszSchema)
	{
		// Scans every index, matching catalog and schema together; an entry that can't be read is
		// skipped and the search goes on.
		int nTotal = getCount();
		int n;
		CatalogEntry oEntry;
		for (n = 0; n < nTotal; ++n)
		{
			try
			{
				oEntry = getEntry(n);
				if (StringUtil.isEqual(pszCatalog, oEntry.getCatalogName())
						&& StringUtil.isEqual(pszSchema, oEntry.getSchemaName()))
				{
					return n;
				}
			}
			catch (Exception e)
			{
				// No catalog/schema at index
			}
		}

		// Catalog and schema not found in this list
		return -1;
	}

	@Override
	protected String getKeyPart(Object o, String sPart)
	{
		return getEntryKeyPart((CatalogEntry)o, sPart);
	}

	@Override
	protected String getSortKey(Object o)
	{
		return getEntrySortKey((CatalogEntry)o);
	}

	@Override
	public int compare(Object o1, Object o2)
	{
		return compareEntries((CatalogEntry) o1, (CatalogEntry) o2);
	}

	/**
	 * Null entries sort before all others. Non-null entries are ordered by catalog name, and by
	 * schema name only when the catalogs compare equal.
	 */
	public int compareEntries(CatalogEntry oEntry1, CatalogEntry oEntry2)
	{
		// Handle nulls
		if (oEntry1 == null)
		{
			if (oEntry2 == null)
			{
				return 0;
			}
			return -1;
		}
		else if (oEntry2 == null)
		{
			return 1;  // oEntry1 is non-null
		}
		int nCompare = compareNames(
				oEntry1.getCatalogName(),
				oEntry2.getCatalogName());
		if (nCompare == 0)
		{
			// Catalogs match so check schemas
			nCompare = compareNames(
					oEntry1.getSchemaName(),
					oEntry2.getSchemaName());
		}
		return nCompare;
	}

	/**
	 * The sort key holds only the schema name, while compareEntries also orders by catalog.
	 */
	protected String getEntrySortKey(CatalogEntry oEntry)
	{
		return oEntry.getSchemaName();
	}

	/**
	 * Only "CatalogName" and "SchemaName" are known parts; any other part yields an empty string.
	 */
	protected String getEntryKeyPart(CatalogEntry oEntry, String sPart)
	{
		String sReturn;
		if (StringUtil.isEqual("CatalogName", sPart))
		{
			sReturn = oEntry.getCatalogName();
		}
		else if (StringUtil.isEqual("SchemaName", sPart))
		{
			sReturn = oEntry.getSchemaName();
		}
		else
		{
			sReturn = "";
		}
		return sReturn;
	}
}
