/*
 * Message board screen. On entry it loads messages, lists them in a lazy column and places an
 * input area below. A successful send is signalled by messageSent in uiState, and the screen then
 * empties the input and resets the flag. Errors go through ErrorSnackbar, as on the home screen.
 */
package com.torlato.app.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torlato.app.data.model.Message
import com.torlato.app.ui.theme.cardBackground
import com.torlato.app.ui.theme.deepBackground
import com.torlato.app.ui.theme.textPrimary
import com.torlato.app.ui.theme.textTertiary
import com.torlato.app.viewmodel.VpnViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MessagesScreen(viewModel: VpnViewModel, onBack: () -> Unit) {
    // Kept as a State rather than delegated, so the state object itself can be passed to
    // MessageInputColumn and fields are read through value.
    val uiState = viewModel.uiState.collectAsState()
    // The draft lives here so the send effect below can clear it.
    val inputText = remember { mutableStateOf("") }
    val snackbarHostState = remember { SnackbarHostState() }

    // The Unit key loads messages once per entry, not on every recomposition.
    LaunchedEffect(Unit) { viewModel.loadMessages() }
    // Keyed on the flag. After a send it turns true, the input is cleared and clearMessageSent
    // resets it; the rerun with false does nothing.
    LaunchedEffect(uiState.value.messageSent) {
        if (uiState.value.messageSent) {
            inputText.value = ""
            viewModel.clearMessageSent()
        }
    }
    ErrorSnackbar(uiState.value.errorMsg, snackbarHostState) { viewModel.clearError() }

    Scaffold(
        containerColor = deepBackground,
        snackbarHost = { SnackbarHost(snackbarHostState) },
        topBar = {
            TopAppBar(
                title = { Text("留言", color = textPrimary) },
                navigationIcon = { MessageScreenBackButton(onBack) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = deepBackground)
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Read once per composition, so the count, the keys and the item text all come from
            // the same list.
            val messages = uiState.value.messages
            LazyColumn(
                modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are addressed by index into messages, and their keys are built from
                // message ids.
                items(
                    count = messages.size,
                    key = ItemKeyLookup({ (it as Message).id }, messages),
                    contentType = DefaultItemContentType
                ) { index ->
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        colors = CardDefaults.cardColors(containerColor = cardBackground)
                    ) {
                        Column(modifier = Modifier.padding(12.dp)) {
                            Text(messages[index].content, color = textPrimary, fontSize = 14.sp)
                            Text(messages[index].createdAt, color = textTertiary, fontSize = 11.sp)
                        }
                    }
                }
            }
            // The input area sits below the list; the list takes the remaining height through
            // weight(1f).
            MessageInputColumn(inputText, uiState, viewModel)
        }
    }
}
