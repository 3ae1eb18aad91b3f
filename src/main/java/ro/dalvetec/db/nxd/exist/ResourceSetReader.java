package ro.dalvetec.db.nxd.exist;

import java.io.File;
import java.io.Reader;
import java.io.Writer;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.xmldb.api.base.Resource;
import org.xmldb.api.base.ResourceIterator;
import org.xmldb.api.base.ResourceSet;
import org.xmldb.api.base.XMLDBException;

import ro.dalvetec.basic.io.IOUtil;
import ro.dalvetec.db.nxd.query.AbstractResultReader;
import ro.dalvetec.db.nxd.query.QueryException;
import ro.dalvetec.db.nxd.query.ResultItem;
import ro.dalvetec.exml.editor.xmleditor.prettyprint.PrettyPrinter;
import ro.dalvetec.exml.options.Options;
import ro.dalvetec.xml.encoding.EncodingSupport;

/**
 * ResourceSet reader.
 */
public class ResourceSetReader extends AbstractResultReader
{

	/**
	 * The resource set.
	 */
	private ResourceSet resultSet;

	/**
	 * Iterator over the resourceSet.
	 */
	private ResourceIterator iterator;

	/**
	 * Option if the query result is wrapped.
	 */
	private boolean wrapResult;

	/**
	 * Constructor.
	 * 
	 * @param resultSet ResultSet.
	 * 
	 * @throws QueryException when an exception occurs accessing the result set.
	 */
	public ResourceSetReader(ResourceSet resultSet) throws QueryException
	{
		// The wrap option is read once, when the reader is built, so a later change to it does not
		// affect a reader that already exists.
		wrapResult = Options.getInstance().getBooleanProperty("xquery.wrap.result");
		try
		{
			this.resultSet = resultSet;
			iterator = this.resultSet.getIterator();
		}
		catch (XMLDBException e)
		{
			throw new QueryException(e);
		}
	}

	/**
	 * When wrapping is on, writes all the members of the result set as one resource.
	 */
	@Override
	protected void writeResult() throws TransformerException
	{
		// Wrapped output is only written when the query was not cancelled and a buffer exists;
		// every other case falls back to the item-by-item output of the superclass.
		if (wrapResult && !cancelled && buffer != null)
		{
			try
			{
				Resource result = resultSet.getMembersAsResource();
				Object content = result.getContent();
				// The merged content may come back as a File instead of a string, so it is read
				// with encoding detection.
				if (content instanceof File)
				{
					Reader reader = EncodingSupport.getInstance().createReader((File) content);
					buffer.write(IOUtil.read(reader).toString());
				}
				else
				{
					buffer.write(result.getContent().toString());
				}
				buffer.close();
				String xml = buffer.toString();
				if (prettyPrint)
				{
					xml = PrettyPrinter.format(xml);
				}
	
				Writer writer = getWriter((StreamResult) outputResult);
				writer.write(xml);
				writer.close();
	
			}
			catch (Exception e)
			{
				// Only the message is kept and the cause is dropped, so the original stack trace
				// is lost here.
				throw new TransformerException(e.getMessage());
			}
		}
		else
		{
			super.writeResult();
		}
	}
	
	/**
	 * @see ro.dalvetec.db.nxd.query.AbstractResultReader#dispose()
	 */
	@Override
	public void dispose()
	{
	}

	/**
	 * Check if there are more resources in the result set.
	 * 
	 * @return <code>true</code> if there are more resources.
	 */
	public boolean hasNext() throws QueryException
	{
		try
		{
			return iterator.hasMoreResources();
		}
		catch (XMLDBException e)
		{
			throw new QueryException(e);
		}
	}

	/**
	 * Get the next resource from the result set.
	 * 
	 * @return the next result item.
	 */
	public ResultItem next() throws QueryException
	{
		try
		{
			// Each item is wrapped as it is read; calling this after hasNext returns false fails
			// with whatever the iterator throws.
			return new ExistResultItem(iterator.nextResource());
		}
		catch (XMLDBException e)
		{
			throw new QueryException(e);
		}
	}
	
}
