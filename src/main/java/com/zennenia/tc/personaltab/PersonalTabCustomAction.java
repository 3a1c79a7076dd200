package com.zennenia.tc.personaltab;

import com.zennenia.tc.Common;
import com.zennenia.tc.MainWindow;
import com.zennenia.tc.MainWindowTab;
import com.zennenia.tc.db.Globals;
import com.zennenia.tc.db.orm.entities.PersonalDataItem;
import com.zennenia.tc.tools.EmpVarsSet;
import com.zennenia.tc.tools.StringVarResolver;
import com.zennenia.tc.tools.WaitDialogWithPicture;

import java.lang.ProcessBuilder.Redirect;

public class PersonalTabCustomAction {

	/**
	 * progressProcess blocks on waitFor, so the dialog stays up until the external command exits.
	 */
	private class WaitDialog extends WaitDialogWithPicture {
		Process p;
		/**
		 * Диалог ожидания завершения процесса.
		 *
		 * @param p - процесс, завершения которого ожидает диалог
		 */
		public WaitDialog(Process p) {
			super(MainWindow.get(), Common.getStr("PersonalTabCustomAction.WaitDialogTitle"));
			this.p = p;
		}

		@Override
		protected void progressProcess() {
			try {
				p.waitFor(); //Ждем завершения выполнения команды
			} catch (Exception e) {
				Common.logException(e);
				Common.error(this,Common.getStr("PersonalTabCustomAction.ErrExecutingCmd") + "\n" + e);
			}
		}
	}

	/**
	 * Выполняет настроенную команду PERSONALTAB_CUSACTION_CMD для выбранного сотрудника
	 * и обновляет вкладку персонала.
	 */
	public void execute(PersonalDataItem[] items) {
		// Runs only for exactly one selected employee; anything else is ignored without a message.
		if(items==null) return;
		if (items.length != 1) {
			return;
		}
		PersonalDataItem item = items[0];
		if(!item.isEmp()) return;
		int empId = item.id;


		// Placeholders in the configured command are filled with that employee's values before the
		// command is run.
		EmpVarsSet empVars = new EmpVarsSet(empId);
		String[] cmd = StringVarResolver.resolveArgs(Globals.get().getString("PERSONALTAB_CUSACTION_CMD"), empVars);

		try {
			//Запускаем команду, ожидание ее завершения отображается в WaitDialog
			// Output is discarded, so the command never blocks on a full pipe.
			Process p = new ProcessBuilder(cmd).redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
			WaitDialog waitDialog = new WaitDialog(p);
			waitDialog.start();
		} catch (Exception e) {
			Common.logException(e);
			Common.error(MainWindow.get(), Common.getStr("PersonalTabCustomAction.ErrExecutingCmd")+"\n"+e);
		}

		//Обновляем вкладку персонала для отображения новых данных в списке сотрудников
		MainWindowTab tab = MainWindow.get().findTabById(PersonalTab.class.getCanonicalName());

		if(tab == null)
			return;

		((PersonalTab) tab).onRefreshClick();

	}
}
