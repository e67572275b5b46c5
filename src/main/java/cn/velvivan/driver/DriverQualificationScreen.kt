/*
 * Shows the driver's qualification review: its status and restrictions, the documents still
 * requested, the files already uploaded, and a vehicle form for submitting to review. An upload
 * takes two steps. First, a row's button stores the document kind in uploadKind and launches the
 * system document picker. Then the picker's callback pairs the returned uri with that kind and
 * passes both to onUpload. Nothing below the status renders until ui.qualification is present.
 * VehicleForm keeps its own saveable fields, seeded from the qualification, and sends vehicle id,
 * trimmed plate and trimmed expiry through onSubmit.
 */
package cn.velvivan.driver

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun QualificationScreen(
    ui: DriverUiState,
    onUpload: (String, Uri) -> Unit,
    onSubmit: (String, String, String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier,
) {
    // Document kind that the next picked file is uploaded as.
    var uploadKind by rememberSaveable { mutableStateOf<String?>(null) }
    // The kind is read and cleared before the null check. A cancelled pick, which yields a null
    // uri, therefore also clears it, and a later result cannot reuse a stale kind.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val kind = uploadKind
        uploadKind = null
        if (uri != null && kind != null) onUpload(kind, uri)
    }
    val qualification = ui.qualification
    // A null qualification counts as loading. The progress bar stays on until the qualification
    // arrives, including beside an error row when the first load fails.
    ContentColumn(ui.error, onRefresh, modifier, ui.loading || qualification == null) {
        if (qualification != null) {
            // Only busy disables actions here, unlike the order screen. Uploads and the form stay
            // usable while a refresh is loading.
            val enabled = !ui.busy
            SectionCard("审核状态") {
                val (label, tone) = when (qualification.status) {
                    "pending" -> "待提交/待补充" to TagTone.Pending
                    "reviewing" -> "审核中" to TagTone.Blue
                    "approved" -> "已通过" to TagTone.Success
                    "rejected" -> "未通过" to TagTone.Danger
                    else -> "状态待更新" to TagTone.Neutral
                }
                StatusTag(label, tone)
                qualification.reason?.let { Text(it) }
                qualification.vehicleName?.let { KeyValue("车型", it) }
                qualification.plateNumber?.let { KeyValue("车牌号", it) }
                qualification.expiresOn?.let { KeyValue("证件有效期至", it) }
                if (qualification.restricted) {
                    // A missing reason falls back to a fixed text asking the driver to contact the
                    // platform; the blacklist line below does the same.
                    Text("接单受限：${qualification.restrictionReason ?: "请联系平台"}", color = MaterialTheme.colorScheme.error)
                }
                if (qualification.blacklisted) {
                    Text("已列入接单黑名单：${qualification.blacklistReason ?: "请联系平台"}", color = MaterialTheme.colorScheme.error)
                }
            }
            if (qualification.requestedDocuments.isNotEmpty()) {
                SectionCard("需上传的材料") {
                    qualification.requestedDocuments.forEach { kind ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(documentLabel(kind), Modifier.weight(1f))
                            // uploadKind must be set before launch so the result callback knows
                            // which document the picked file belongs to. The picker is asked for
                            // files matching supportedDocumentMimeTypes.
                            OutlinedButton(
                                { uploadKind = kind; picker.launch(supportedDocumentMimeTypes) },
                                enabled = enabled,
                            ) { Text("上传") }
                        }
                    }
                    Text("支持 JPG、PNG 或 PDF。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                }
            }
            if (qualification.documents.isNotEmpty()) {
                SectionCard("已上传材料") {
                    qualification.documents.forEach { KeyValue(documentLabel(it.kind), it.originalName) }
                }
            }
            // The form is hidden while reviewing, and hidden once approved unless
            // ui.qualificationEditRequested is set. Pending, rejected and unknown statuses all
            // show it. Example: approved with an edit requested shows the form; approved without
            // one does not.
            if (qualification.status != "reviewing" && (qualification.status != "approved" || ui.qualificationEditRequested)) {
                VehicleForm(qualification, enabled, onSubmit)
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun VehicleForm(qualification: Qualification, enabled: Boolean, onSubmit: (String, String, String) -> Unit) {
    // The fields are seeded only once from the qualification, and rememberSaveable keeps the
    // driver's edits. A later refresh with new values therefore does not overwrite what was typed.
    var vehicleId by rememberSaveable { mutableStateOf(qualification.vehicleId.orEmpty()) }
    var plate by rememberSaveable { mutableStateOf(qualification.plateNumber.orEmpty()) }
    var expiresOn by rememberSaveable { mutableStateOf(qualification.expiresOn.orEmpty()) }
    SectionCard("车辆信息") {
        Text("车型", style = MaterialTheme.typography.labelLarge)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            qualification.vehicles.forEach { vehicle ->
                FilterChip(vehicleId == vehicle.id, { vehicleId = vehicle.id }, { Text(vehicle.name) }, enabled = enabled)
            }
        }
        OutlinedTextField(
            plate,
            { if (it.length <= 12) plate = it },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("车牌号") },
            singleLine = true,
        )
        OutlinedTextField(
            expiresOn,
            { if (it.length <= 10) expiresOn = it },
            Modifier.fillMaxWidth(),
            enabled = enabled,
            label = { Text("证件有效期至") },
            placeholder = { Text("YYYY-MM-DD") },
            singleLine = true,
        )
        // Enabling checks for non-blank values. Plate and date are trimmed only when sent, and
        // vehicleId is sent exactly as stored.
        Button(
            { onSubmit(vehicleId, plate.trim(), expiresOn.trim()) },
            Modifier.fillMaxWidth(),
            enabled = enabled && vehicleId.isNotBlank() && plate.isNotBlank() && expiresOn.isNotBlank(),
        ) { Text("提交审核") }
    }
}

/**
 * A kind without a label shows its raw code, so a new kind from the server still gets a readable
 * row.
 */
private fun documentLabel(kind: String) = when (kind) {
    "license" -> "驾驶证"
    "vehicle" -> "行驶证"
    "id_card" -> "身份证"
    else -> kind
}
