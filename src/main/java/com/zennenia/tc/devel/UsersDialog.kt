/*
 * Shows a searchable list of users from the REST endpoint v1/users and lets the user add or delete
 * entries. Each edit of the search field cancels the running load and starts a new one filtered by
 * the trimmed text. Adding posts the new user as JSON and reloads the list on success, while
 * deleting removes the entry from the list model directly. All requests run in one coroutine
 * scope, which close cancels, and execute makes sure close runs after the dialog is shown.
 */
package com.zennenia.tc.devel

import com.zennenia.tc.Common
import com.zennenia.tc.TCDialog
import com.zennenia.tc.restapi.showErrorOn
import com.zennenia.tc.tools.execution.ExecutorProvider
import com.github.michaelbull.result.map
import com.github.michaelbull.result.onOk
import com.dralevel.client.modern.data.rest.RestAPIClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.awt.Dimension
import java.awt.Window
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ListSelectionModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import net.miginfocom.swing.MigLayout
import org.koin.core.context.GlobalContext

/**
 * The constructor is private, so the dialog can only be opened through execute, which always pairs
 * showing it with close.
 */
class UsersDialog private constructor(owner: Window) : TCDialog(owner, "Users"), AutoCloseable {

	/**
	 * A SupervisorJob keeps one failed request from cancelling the scope and its other requests.
	 */
	private val scope = CoroutineScope(SupervisorJob() + ExecutorProvider.uiAsync().asCoroutineDispatcher())

	private val client: RestAPIClient = GlobalContext.get().scopeRegistry.rootScope.get()

	private val model = DefaultListModel<ExistingUserDTO>()

	private val list = JList<ExistingUserDTO>(model).apply {
		selectionMode = ListSelectionModel.SINGLE_SELECTION
	}

	private val deleteButton = JButton("Delete User").apply {
		isEnabled = false
	}

	private val addButton = JButton("Add User").apply {
		addActionListener {
			// Nothing is posted when the create dialog returns null.
			CreateUserDialog.execute(this@UsersDialog)?.let { addUser(it) }
		}
	}

	private val field = JTextField().apply {
		document.addDocumentListener(Common.DocumentListenerAdapter { loadUsers() })
	}

	private val scroll = JScrollPane(list)

	/**
	 * Holds the latest load so that the next search can cancel it before starting.
	 */
	private var loadJob: Job? = null

	init {

		setSize(Dimension(800, 600))
		layout = MigLayout("fill")
		isResizable = true

		rootPane.defaultButton = addButton

		// selectedValue is non-null here only because the listener below enables the button only
		// while something is selected.
		deleteButton.addActionListener { deleteUser(list.selectedValue) }

		list.addListSelectionListener { deleteButton.isEnabled = list.selectedValue != null }

		val buttonPanel = JPanel().apply {
			layout = MigLayout("fillx, nogrid, ax right")
			add(addButton)
			add(deleteButton)
		}

		add(field, "dock north")
		add(scroll, "dock center")
		add(buttonPanel, "dock south")

		center()

		loadUsers()

	}

	private fun loadUsers() {
		loadJob?.cancel()
		loadJob = scope.launch {
			// The list is cleared before the request, so it stays empty while results are pending.
			model.removeAllElements()
			val result = client.get(
				path = arrayOf("v1", "users"),
				configure = {
					parameter("username", field.text.trim())
				}
			).map { it.body<List<ExistingUserDTO>>() }
			// onOk runs only for an Ok result, and the other outcome is handed to showErrorOn.
			result.onOk { model.addAll(it) }
			result.showErrorOn(this@UsersDialog)
		}
	}

	private fun deleteUser(user: ExistingUserDTO) {
		scope.launch {
			val result = client.delete(arrayOf("v1", "users", user.id.toUInt().toString()))
			result.onOk {
				// An Ok result can still carry a non-2xx status, which is reported instead of
				// applied.
				if (it.status.isSuccess()) {
					model.removeElement(user)
				} else {
					Common.error(this@UsersDialog, "Failed to delete user: ${it.status}")
				}
			}
			result.showErrorOn(this@UsersDialog)
		}
	}

	private fun addUser(user: NewUserDTO) {
		scope.launch {
			val result = client.post(arrayOf("v1", "users"), {
				contentType(ContentType.Application.Json)
				setBody(user)
			})
			result.onOk {
				if (it.status.isSuccess()) {
					// The list is reloaded rather than appended to, because it holds
					// ExistingUserDTO entries built from server data.
					loadUsers()
				} else {
					Common.error(this@UsersDialog, "Failed to add user: ${it.status}")
				}
			}
			result.showErrorOn(this@UsersDialog)
		}
	}

	override fun close() {
		// Cancels every launched request without waiting for it to finish.
		scope.coroutineContext.job.cancel()
	}

	companion object {

		@JvmStatic
		fun execute(owner: Window) {
			// use closes the dialog once setVisible returns, which cancels any
			// request still running.
			UsersDialog(owner).use { it.isVisible = true }
		}

	}

}
