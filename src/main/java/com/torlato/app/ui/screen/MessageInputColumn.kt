/*
 * Builds the message composer: a length-limited text field above a row holding a character counter
 * and a send button. The text lives in the caller's inputText state. The field writes it, and the
 * counter and button read it, so all three recompose together on each edit. Sending goes through
 * the view model. The button's enabled state and its content both follow uiState's
 * isMessageSending flag, so a second tap is blocked while a send is in flight.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.ui.theme.neon
import com.torlato.app.ui.theme.surfaceVariant
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textTertiary
import com.torlato.app.viewmodel.VpnUiState
import com.torlato.app.viewmodel.VpnViewModel

@Composable
internal fun ColumnScope.MessageInputColumn(
    inputText: MutableState<String>,
    uiState: State<VpnUiState>,
    viewModel: VpnViewModel,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // An edit whose result would exceed 500 characters is rejected whole rather than trimmed.
        // Pasting 600 characters into an empty field leaves it empty, and typing at 500 characters
        // changes nothing.
        OutlinedTextField(
            value = inputText.value,
            onValueChange = {
                if (it.length <= 500) inputText.value = it
            },
            placeholder = {
                Text(
                    "输入消息…",
                    color = textTertiary,
                    fontSize = 14.sp,
                )
            },
            modifier = Modifier.fillMaxWidth(),
            maxLines = 4,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = textPrimary,
                unfocusedTextColor = textPrimary,
                focusedBorderColor = neon,
                unfocusedBorderColor = surfaceVariant,
                cursorColor = neon,
            ),
        )
        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Uses String.length, the same measure as the 500 limit, so twelve typed characters
            // show as "12/500". Characters outside the basic plane, such as many emoji, count as
            // two.
            Text(
                text = "${inputText.value.length}/500",
                color = textTertiary,
                fontSize = 12.sp,
            )
            // The button is enabled only when the text has a non-whitespace character and no send
            // is running, so input such as "   " keeps it disabled. The current text is passed as
            // it stands, and nothing here clears the field after a click.
            Button(
                onClick = { viewModel.sendMessage(inputText.value) },
                enabled = inputText.value.isNotBlank() && !uiState.value.isMessageSending,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = neon,
                    contentColor = deepBackground,
                ),
            ) {
                // Passes the State itself, so the content re-reads the sending flag and can show a
                // spinner while a send is in progress.
                MessageSendButtonContent(uiState)
            }
        }
    }
}
