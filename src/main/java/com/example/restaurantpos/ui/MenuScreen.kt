package com.example.restaurantpos.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.example.restaurantpos.data.MenuImportPlan
import com.example.restaurantpos.data.MenuItem
import com.example.restaurantpos.service.MenuRefresh
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The menu manager: items by category (availability, online listing, edit, delete), categories
 * (add, rename, reorder, delete, printer route), modifier groups, menu JSON import and publishing
 * to the ordering site.
 */
@Composable
fun MenuScreen(vm: PosViewModel, onNavigate: (PosRoute) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val menuVersion by vm.menuVersion.collectAsState()
    val catVersion by vm.catVersion.collectAsState()
    val refresh by MenuRefresh.version.collectAsState()
    val menu by produceState(emptyList<MenuItem>(), menuVersion, catVersion, refresh) { value = vm.getRepo().getMenu() }
    val cats by produceState(emptyList<String>(), menuVersion, catVersion, refresh) { value = vm.getRepo().getCategories() }
    val settings = vm.settings.collectAsState()
    val publishStatus by vm.publishStatus.collectAsState()
    var importResult by remember { mutableStateOf<String?>(null) }
    var tab by remember { mutableStateOf(0) }
    val editing = remember { mutableStateOf<MenuItem?>(null) }
    val pendingDeleteItem = remember { mutableStateOf<MenuItem?>(null) }
    val editingCat = remember { mutableStateOf<String?>(null) }
    val editText = remember { mutableStateOf("") }
    val err = remember { mutableStateOf<String?>(null) }
    val routingCat = remember { mutableStateOf<String?>(null) }
    var deletingCat by remember { mutableStateOf<String?>(null) }
    var siteSettings by remember { mutableStateOf(false) }
    var newCat by remember { mutableStateOf("") }
    var managingGroups by remember { mutableStateOf(false) }
    val isWorking = remember { mutableStateOf(false) }
    val pendingImportPlan = remember { mutableStateOf<MenuImportPlan?>(null) }
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch(Dispatchers.Main) { importMenu(context, isWorking, uri, vm, pendingImportPlan) }
    }
    val itemCounts = menu.groupingBy { it.category }.eachCount()

    Column(Modifier.fillMaxSize().padding(PosSpace.lg), verticalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            Text(tr("Manage Menu"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Button(onClick = { editing.value = MenuItem("item_${System.currentTimeMillis()}", "", 0.0, cats.firstOrNull() ?: "") }) { Text(tr("Add Item")) }
            OutlinedButton(onClick = { managingGroups = true }) { Text(tr("Manage Groups")) }
            OutlinedButton(onClick = { importLauncher.launch("application/json") }, enabled = !isWorking.value) { Text(tr("Import Menu")) }
            OutlinedButton(onClick = { scope.launch { vm.publishMenuToSite() } }) { Text(tr("Publish")) }
            OutlinedButton(onClick = { siteSettings = true }) { Text(tr("Site Settings")) }
        }
        importResult?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        publishStatus?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        Row(horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
            FilterChip(tab == 0, { tab = 0 }, { Text(tr("Menu Items")) })
            FilterChip(tab == 1, { tab = 1 }, { Text(tr("Categories")) })
        }
        if (tab == 0) {
            if (menu.isEmpty()) Text(tr("No items yet"), color = MaterialTheme.colorScheme.onSurfaceVariant)
            val grouped = menu.groupBy { it.category }.toList().sortedBy { (c, _) -> cats.indexOf(c).let { if (it < 0) Int.MAX_VALUE else it } }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                grouped.forEach { (cat, items) ->
                    item { Text(cat, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = PosSpace.sm)) }
                    items(items, key = { it.id }) { item ->
                        Card(Modifier.fillMaxWidth()) {
                            MenuItemCardContent(
                                vm, item, editing, pendingDeleteItem,
                                onToggleAvailableClick = { m, i -> m.toggleAvailable(i.id, !i.available) },
                                onTogglePublishedClick = { m, i -> TogglePublishedAction(m, i)() },
                                availabilityLabel = { AvailabilityIconContent(it) },
                                publishedLabel = { PublishIconContent(it) },
                            )
                        }
                    }
                }
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(PosSpace.sm)) {
                OutlinedTextField(newCat, { newCat = it }, label = { Text(tr("New category")) }, singleLine = true)
                Button(onClick = { vm.addCategory(newCat.trim()); newCat = "" }, enabled = newCat.isNotBlank()) { Text(tr("Add")) }
            }
            err.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(PosSpace.xs)) {
                items(cats.size) { i ->
                    val cat = cats[i]
                    val station = settings.value.kitchenStations.firstOrNull { it.id == settings.value.categoryPrinters[cat] }
                    Card(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                CategoryManagerRowContent(
                                    cat, scope, { old, new -> vm.renameCategory(old, new) }, { deletingCat = it },
                                    editingCat, editText, err, itemCounts, station, routingCat,
                                    station?.name ?: tr("Default (Main Printer)"),
                                )(this)
                            }
                            TextButton(onClick = { vm.reorderCategories(cats.toMutableList().apply { add(i - 1, removeAt(i)) }) }, enabled = i > 0) { Text("↑") }
                            TextButton(onClick = { vm.reorderCategories(cats.toMutableList().apply { add(i + 1, removeAt(i)) }) }, enabled = i < cats.size - 1) { Text("↓") }
                        }
                    }
                }
            }
        }
    }

    editing.value?.let { item -> MenuItemEditorDialog(vm, item, cats, isNew = menu.none { it.id == item.id }) { editing.value = null } }
    pendingDeleteItem.value?.let { item ->
        AlertDialog(
            onDismissRequest = { pendingDeleteItem.value = null },
            title = { Text(tr("Delete")) },
            text = { Text(item.name) },
            confirmButton = { TextButton(onClick = { vm.deleteMenuItem(item.id); pendingDeleteItem.value = null }) { Text(tr("Delete")) } },
            dismissButton = { TextButton(onClick = { pendingDeleteItem.value = null }) { Text(tr("Cancel")) } },
        )
    }
    deletingCat?.let { cat ->
        val n = itemCounts[cat] ?: 0
        val others = cats - cat
        var dest by remember(cat) { mutableStateOf<String?>(null) }
        AlertDialog(
            onDismissRequest = { deletingCat = null },
            title = { Text(tr("Delete category")) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    when {
                        n == 0 -> Text(tr("The category will be removed. This cannot be undone."))
                        others.isEmpty() -> Text(tr("This category still has $n item(s) and there is no other category to move them to. Add another category, or rename this one instead."))
                        else -> {
                            Text(tr("$n item(s) are in this category. They are kept — tap the category they move to:"))
                            others.forEach { o ->
                                Row(Modifier.fillMaxWidth().clickable { dest = o }, verticalAlignment = Alignment.CenterVertically) {
                                    RadioButton(dest == o, { dest = o }); Text(o)
                                }
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(enabled = n == 0 || dest != null, onClick = {
                    scope.launch {
                        val d = dest
                        if (d == null) DeleteCategoryAction(vm, cat)(scope) else DeleteCategoryIntoAction(vm, cat, d)(scope)
                        deletingCat = null
                    }
                }) { Text(tr("Delete")) }
            },
            dismissButton = { TextButton(onClick = { deletingCat = null }) { Text(tr("Cancel")) } },
        )
    }
    routingCat.value?.let { cat ->
        val stations = settings.value.kitchenStations
        AlertDialog(
            onDismissRequest = { routingCat.value = null },
            title = { Text(cat) },
            text = {
                Column {
                    Text(tr("Choose which kitchen printer station this category prints to:"))
                    if (stations.isEmpty()) Text(tr("No kitchen stations configured yet. Add stations in Settings → Printers."))
                    TextButton(onClick = { vm.updateCategoryPrinter(cat, ""); routingCat.value = null }) { Text(tr("Default (Main Printer)")) }
                    stations.forEach { st ->
                        TextButton(onClick = { vm.updateCategoryPrinter(cat, st.id); routingCat.value = null }) { Text(st.name) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { routingCat.value = null }) { Text(tr("Cancel")) } },
        )
    }
    pendingImportPlan.value?.let { plan ->
        AlertDialog(
            onDismissRequest = { pendingImportPlan.value = null },
            title = { Text(tr("Import Menu")) },
            text = { Text("${plan.items.size} ${tr("items")} (${plan.newIds.size} new, ${plan.updatedIds.size} updated), ${plan.modifierGroups.size} ${tr("Modifier Groups")}") },
            confirmButton = {
                TextButton(onClick = {
                    pendingImportPlan.value = null
                    scope.launch {
                        val created = CreateCategoriesAction(vm, plan, context)(scope)
                        vm.bumpMenuVersion(); vm.bumpCatVersion()
                        importResult = (tr("Imported ${plan.items.size} items (${plan.newIds.size} new, ${plan.updatedIds.size} updated), ${plan.images.size} images") +
                            tr(", ${created.size} new categories") + tr(", ${plan.modifierGroups.size} modifier groups"))
                    }
                }) { Text(tr("Import")) }
            },
            dismissButton = { TextButton(onClick = { pendingImportPlan.value = null }) { Text(tr("Cancel")) } },
        )
    }
    if (managingGroups) ModifierGroupsDialog(vm) { managingGroups = false }
    if (siteSettings) SiteSettingsDialog(vm) { siteSettings = false }
}
