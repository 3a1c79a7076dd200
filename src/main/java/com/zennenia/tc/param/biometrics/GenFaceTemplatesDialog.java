/*
 * Generates face templates for a set of employees while a progress dialog is shown, and stores
 * each template as a "BS_QUASAR" bio template. execute builds the dialog and starts it. The
 * overridden progressProcess takes one pooled SQL connection and the face SDK, calls
 * generateTemplate once per employee and advances the percentage after each. generateTemplate
 * skips employees who already have a template, reads the high-resolution photo, asks the SDK for a
 * template and stores it; while the REMOVE_BIO_TEMPLATES_WHEN_ABSENT_CODEKEYS global is zero, it
 * also gives a W26 codekey to an employee who has none. Problems with a single employee, such as a
 * missing photo, are logged and skipped, while database or decode errors stop the whole run.
 */
package com.zennenia.tc.param.biometrics;

import static com.zennenia.tc.Common.getStr;
import static com.zennenia.tc.Common.isStrAvailable;
import static com.zennenia.tc.Common.logException;
import static com.zennenia.tc.personal.PersonalKeys.generateAutoCodekey;

import com.zennenia.tc.ProgressDialog;
import com.zennenia.tc.db.Database;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.SqlConnection;
import com.zennenia.tc.db.SqlPool;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplate;
import com.zennenia.tc.db.orm.provider.biotemplates.BioTemplatesProvider;
import com.zennenia.tc.personaltab.CodeKeyDispFormat;
import com.zennenia.tc.personaltab.KeySet;
import com.zennenia.tc.personaltab.KeySet.Item;
import com.zennenia.tc.platform.biosmart.BioSmartFaceSdk;
import com.zennenia.tc.platform.biosmart.BioSmartFaceSdk.Template;
import com.zennenia.tc.server.Message;
import org.json.JSONException;

import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import javax.imageio.ImageIO;
import javax.swing.JDialog;

public class GenFaceTemplatesDialog extends ProgressDialog
{
	private final Set<Integer> employeeIdSet;
	private final BioTemplatesProvider bioTemplatesProvider;

	private GenFaceTemplatesDialog(JDialog owner, Set<Integer> employeeIdSet)
	{
		super(owner, getStr("GenFaceTemplatesDialog.Title"));
		super.setCancelable(false, null);
		super.setTextFieldVisible(true);
		this.employeeIdSet = employeeIdSet;
		this.bioTemplatesProvider = BioTemplatesProvider.getInstance();
	}

	public static void execute(JDialog owner, Set<Integer> employeeIdSet)
	{
		final GenFaceTemplatesDialog instance = new GenFaceTemplatesDialog(owner, employeeIdSet);
		instance.start();
	}

	@Override
	protected void progressProcess()
	{
		SqlConnection connection = null;
		// Becomes true only after every employee has been processed; the finally block reads it to
		// decide whether to log the failure line.
		boolean success = false;
		try
		{
			// One connection serves every employee's photo query, and the finally block releases
			// it even after an early return.
			connection = SqlPool.alloc();
			if (connection == null)
			{
				addErrorLogLine(getStr("Common.errorAccessingDb"));
				return;
			}

			final BioSmartFaceSdk sdk = BioSmartFaceSdk.getInstance();
			if (sdk == null)
			{
				addErrorLogLine(getStr("GenFaceTemplatesDialog.FailedToOpenBioSmartFaceSdk"));
				return;
			}

			int progress = 0;
			// Progress example: with 4 employees, finishing the second one sets the bar to 100 * 2
			// / 4 = 50.
			for (final int emp : employeeIdSet)
			{
				// A false result means a database or image-decode error, so the run stops here
				// with success still false and the failure line gets logged.
				if (!generateTemplate(connection, sdk, emp))
				{
					return;
				}
				++progress;
				setProgressValue((100.0 * progress) / employeeIdSet.size());
			}

			success = true;
			addLogLine(getStr("GenFaceTemplatesDialog.Success"));
		}
		catch (Exception ex)
		{
			// Unexpected exceptions are only logged here; the finally block still reports failure
			// and releases the connection.
			logException(ex);
		}
		finally
		{
			// The bar is forced to 100 whether the run completed or stopped early.
			setProgressValue(100);
			if (!success)
			{
				addLogLine(getStr("GenFaceTemplatesDialog.Failure"));
			}
			SqlPool.release(connection);
		}
	}

	private boolean generateTemplate(SqlConnection connection, BioSmartFaceSdk sdk, int emp)
	{
		try
		{
			// Only "BS_QUASAR" templates count; an employee who already has one counts as done, so
			// running again creates no duplicates.
			if (!bioTemplatesProvider.findByEmpIdAndType(emp, "BS_QUASAR").isEmpty())
			{
				return true; // template already generated
			}

			final KeySet keySet = new KeySet();
			keySet.load(emp);

			// When the global is non-zero (it defaults to 0 if absent) and the employee has no
			// codekey, no template is made, and returning true lets the loop go on.
			if (Globals.get().computeIfAbsentInt("REMOVE_BIO_TEMPLATES_WHEN_ABSENT_CODEKEYS", () -> 0) != 0 && !keySet.anyCodekeyAvail())
			{
				return true;
			}

			final PersonalDataItem item = Database.getPersonalDataHolder().getById(emp);
			// Label used in log lines; it falls back to "ID=<emp>" when no personal data record
			// exists.
			final String empName = item != null ? item.toString() : "ID=" + emp;

			try (ResultSet result = connection.query("SELECT HIRES_RASTER FROM PHOTO WHERE ID=" + emp))
			{
				// Only the first row is read; no row and a null raster both count as no photo,
				// which is logged and skipped without stopping the run.
				final byte[] raster = result.next() ? result.getBytes("HIRES_RASTER") : null;
				if (raster == null)
				{
					addErrorLogLine(String.format(getStr("GenFaceTemplatesDialog.NoPhoto"), empName));
					return true;
				}

				final Template template = sdk.getTemplate(readImage(raster));
				if (template.errorCode != 0)
				{
					// Example: error code 3 looks up
					// "GenFaceTemplatesDialog.TemplateCreationError.3"; if that key is absent, the
					// Unknown text followed by " 3" is shown instead.
					final String errorCodeStringResource = "GenFaceTemplatesDialog.TemplateCreationError." + template.errorCode;
					final String errorCodeString;
					if (isStrAvailable(errorCodeStringResource))
					{
						errorCodeString = getStr(errorCodeStringResource);
					}
					else
					{
						errorCodeString = String.format("%s %d", getStr("GenFaceTemplatesDialog.TemplateCreationError.Unknown"), template.errorCode);
					}

					addErrorLogLine(String.format(getStr("GenFaceTemplatesDialog.ErrorCreatingTemplate"), empName) + " " + errorCodeString);
					return true;
				}

				// The template is saved before any codekey change, so an error while saving the
				// key set returns false after the template already exists.
				bioTemplatesProvider.create(new BioTemplate(-1, emp, "BS_QUASAR", template.data));

				// With the global on, no codekey is ever added; any employee who reaches this line
				// already passed the codekey check above.
				if(Globals.get().computeIfAbsentInt("REMOVE_BIO_TEMPLATES_WHEN_ABSENT_CODEKEYS", () -> 0) != 0) return true;

				// Give the employee a generated W26 codekey if none is present
				if (!keySet.anyCodekeyAvail())
				{
					// The new W26 key is appended to the key set loaded earlier, and saveDiff
					// persists the change.
					final byte[] generatedKey = generateAutoCodekey(CodeKeyDispFormat.W26);
					Item newKeySetItem = new Item();
					newKeySetItem.dispFormat = CodeKeyDispFormat.W26;
					newKeySetItem.codekey = generatedKey;
					keySet.items.add(newKeySetItem);
					keySet.saveDiff();
				}

				return true;
			}
		}
		catch (SQLException | JSONException | Message.EndOfBufferException | ExecutionException | InterruptedException ex)
		{
			addErrorLogLine(getStr("Common.errorAccessingDb"));
			logException(ex);
			return false;
		}
		catch (IOException ex)
		{
			addErrorLogLine(getStr("GenFaceTemplatesDialog.FailedToDecodeEmployeePhoto"));
			logException(ex);
			return false;
		}
	}

	private static Image readImage(byte[] photo) throws IOException
	{
		return ImageIO.read(new ByteArrayInputStream(photo));
	}
}
