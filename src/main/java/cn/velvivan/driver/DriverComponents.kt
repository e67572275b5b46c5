/*
 * Provides shared Compose pieces for the driver screens: a spinner for session restore, two
 * scrolling containers, a load-more footer, cards, tags, key-value rows, an empty state, a two-tab
 * switcher and the sound preference card. Both containers put a loading bar and an error row with
 * a retry button above the caller's content, using the same refresh callback. ContentColumn
 * scrolls one plain column, which suits short fixed content. PagedColumn builds a LazyColumn, so
 * long lists compose only the visible rows. The footer reads each list's page state and
 * ui.appending from DriverUiState, and yuan and formatTime turn server values into display text.
 */
package cn.velvivan.driver

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.math.BigDecimal
import java.time.Instant
import java.time.format.DateTimeFormatter

@Composable
fun SessionRestoringScreen(modifier: Modifier) {
    Column(
        modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text("正在恢复登录…", Modifier.padding(top = 16.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
fun ContentColumn(
    error: String?,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The whole column scrolls through verticalScroll, so content placed here must not hold a
    // LazyColumn or another vertically scrolling child with unbounded height. Long lists belong in
    // PagedColumn instead.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The order is progress bar, then error row, then content. Content is always composed, so
        // data already shown stays below the error when a refresh fails.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { ErrorRow(it, onRefresh) }
        content()
    }
}

@Composable
fun PagedColumn(
    ui: DriverUiState,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: LazyListScope.() -> Unit,
) {
    LazyColumn(
        modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The loading bar and error row are separate lazy items ahead of the caller's items. They
        // therefore scroll away with the list instead of staying pinned at the top.
        if (ui.loading) item { LinearProgressIndicator(Modifier.fillMaxWidth()) }
        ui.error?.let { item { ErrorRow(it, onRefresh) } }
        content()
    }
}

@Composable
private fun ErrorRow(error: String, onRefresh: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) lets a long message wrap in the remaining width, while the retry button keeps
        // its natural size at the end of the row.
        Text(error, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
        TextButton(onRefresh) { Text("重试") }
    }
}

/**
 * Adds a footer item for one paged list, or nothing when the page has no more rows and no error.
 * Otherwise the footer shows the page's error if there is one, plus a load-more button while
 * hasMore holds. Example: hasMore false with an error shows only the error text and no button.
 */
fun LazyListScope.pageFooter(ui: DriverUiState, list: DriverList, onLoadMore: (DriverList) -> Unit, label: String) {
    val page = ui.page(list)
    if (!page.hasMore && page.error == null) return
    // The key embeds the list, so each list's footer gets its own key. For example, the wallet's
    // ledger and withdrawal footers keep separate keys when the tab switches.
    item(key = "footer:$list") {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            page.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            if (page.hasMore) {
                // The button is disabled only while this same list is appending, and only then
                // does its label switch to the loading text. Appending a different list leaves
                // this button enabled.
                OutlinedButton({ onLoadMore(list) }, enabled = ui.appending != list) {
                    Text(if (ui.appending == list) "加载中…" else label)
                }
            }
        }
    }
}

@Composable
fun SectionCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(
        Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold) }
            content()
        }
    }
}

@Composable
fun StatusTag(label: String, tone: TagTone = TagTone.Neutral) {
    // Each tone maps to a fixed pair of container and text colors. The when has no else branch and
    // is used as a value, so it must cover every TagTone and a new tone needs a branch here.
    val (container, text) = when (tone) {
        TagTone.Neutral -> Color(0xFFEAF0F7) to Color(0xFF485D75)
        TagTone.Blue -> Color(0xFFE8F0FF) to Color(0xFF1858C9)
        TagTone.Success -> Color(0xFFE3F4E8) to Color(0xFF1B6B36)
        TagTone.Pending -> Color(0xFFFFF4D6) to Color(0xFF7A5200)
        TagTone.Warning -> Color(0xFFFFE9DA) to Color(0xFF8F3D00)
        TagTone.Danger -> Color(0xFFFDE8E7) to Color(0xFFB3261E)
    }
    Text(
        label,
        Modifier.background(container, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 3.dp),
        color = text,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun KeyValue(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        // The value takes the remaining width and is end-aligned. The label keeps its natural
        // width, and a long value wraps on the right.
        Text(value, Modifier.weight(1f), textAlign = TextAlign.End, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun EmptyState(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 32.dp, horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DriverTabs(first: String, second: String, firstSelected: Boolean, onSelect: (Boolean) -> Unit) {
    // One Boolean drives both tabs: index 0 when firstSelected, otherwise 1. Each tab reports its
    // own side back through onSelect.
    PrimaryTabRow(selectedTabIndex = if (firstSelected) 0 else 1, containerColor = Color.Transparent) {
        Tab(firstSelected, { onSelect(true) }, text = { Text(first) })
        Tab(!firstSelected, { onSelect(false) }, text = { Text(second) })
    }
}

@Composable
fun DriverPreferenceCard(enabled: Boolean, onToggle: (Boolean) -> Unit, onPreview: () -> Unit) {
    SectionCard("接单提醒") {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("新订单提示音", Modifier.weight(1f))
            // The switch shows only the enabled argument. onToggle must feed the new value back
            // into state, or the switch returns to its old position on the next composition.
            Switch(enabled, onToggle)
        }
        TextButton(onPreview) { Text("试听提示音") }
    }
}

// Example: 1250 gives "¥12.50", -1250 gives "-¥12.50".
fun yuan(cents: Long): String =
    (if (cents < 0) "-¥" else "¥") + BigDecimal.valueOf(cents, 2).abs().toPlainString()

/**
 * Formats as month-day hour:minute in serviceTimeZone. Without withZone, formatting an Instant
 * throws, because an Instant has no calendar fields.
 */
private val timeFormat = DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(serviceTimeZone)

/**
 * Parses an ISO-8601 instant and formats it. Any text that fails to parse or format is returned
 * unchanged instead of throwing, so a bad timestamp shows raw.
 */
fun formatTime(value: String): String =
    runCatching { timeFormat.format(Instant.parse(value)) }.getOrDefault(value)
