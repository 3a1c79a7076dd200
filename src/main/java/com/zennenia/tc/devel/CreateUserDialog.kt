/*
 * Collects an employee ID, username and password and turns them into a NewUserDTO. Callers use the
 * companion execute, which builds the dialog, shows it and reads dto as soon as setting isVisible
 * returns. A result therefore appears only if showing the dialog blocks until Apply or Cancel
 * closes it. Apply fills dto before disposing, while Cancel disposes and leaves dto null.
 */
package com.zennenia.tc.devel

import com.zennenia.tc.TCDialog
import java.awt.Dimension
import java.awt.Window
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JPasswordField
import javax.swing.JTextField
import net.miginfocom.swing.MigLayout

internal class CreateUserDialog private constructor(owner: Window) : TCDialog(owner, "Create User") {
    private val employeeIdLabel = JLabel("Employee ID:")
    private val employeeIdField = JTextField()

    private val usernameLabel = JLabel("Username:")
    private val usernameField = JTextField()

    private val passwordLabel = JLabel("Password:")
    private val passwordField = JPasswordField()

    private val okButton = JButton("Apply").apply {
        addActionListener {
            onApply()
        }
    }

    private val cancelButton = JButton("Cancel").apply {
        addActionListener {
            onCancel()
        }
    }

    init {
        layout = MigLayout("fill")
        size = Dimension(600, 400)

        isResizable = true

        // Pressing Enter anywhere in the dialog triggers Apply.
        rootPane.defaultButton = okButton

        val centerPanel = JPanel().apply {
            layout = MigLayout("fillx, wrap 2", "[][fill, grow]")

            add(employeeIdLabel)
            add(employeeIdField)

            add(usernameLabel)
            add(usernameField)

            add(passwordLabel)
            add(passwordField)
        }

        val buttonPanel = JPanel().apply {
            layout = MigLayout("fillx, nogrid")
            // The ok and cancel tags let MigLayout order the two buttons by the platform's button
            // convention.
            add(okButton, "tag ok")
            add(cancelButton, "tag cancel")
        }

        add(centerPanel, "dock center")
        add(buttonPanel, "dock south")

        center()
    }

    private fun onApply() {
        // toUInt throws on empty, negative or non-numeric text such as "" or "-5". When it throws,
        // dto is not assigned and dispose is not reached, so the dialog stays open.
        val employeeId = employeeIdField.text.toUInt()
        val username = usernameField.text
        val password = String(passwordField.password)
        // New users always start with no department restriction and an empty access list.
        dto = NewUserDTO(
            employeeId = employeeId,
            username = username,
            password = password,
            depRestriction = false,
            depAccessList = emptyList()
        )
        dispose()
    }

    private fun onCancel() {
        dispose()
    }


    companion object {
        /**
         * Opens modal create-user dialog. Returns created NewUserDTO or null if cancelled.
         */
        fun execute(owner: Window): NewUserDTO? {
            val dlg = CreateUserDialog(owner)
            dlg.isVisible = true
            return dlg.dto
        }
    }

    /**
     * Stays null unless onApply runs to completion.
     */
    private var dto: NewUserDTO? = null
}
