/*
 * Serves two entries. Without a widget id it shows a help page and asks the launcher to pin the
 * widget. With an id it lists saved televisions, and a choice binds the widget to that TV, redraws
 * it and returns RESULT_OK with the id.
 */
package ru.braririo.screen

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

/** Помогает добавить виджет пульта на рабочий стол и выбрать для него телевизор. */
class RemoteWidgetConfigureActivity : ThemedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set first so that leaving without a choice reports cancellation to the launcher.
        setResult(RESULT_CANCELED)
        val id = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (id <= AppWidgetManager.INVALID_APPWIDGET_ID) {
            val manager = AppWidgetManager.getInstance(this)
            val page = PageLayout(this, "Виджет пульта") { finish() }
            setContentView(page.root)
            page.label("Добавьте пульт на рабочий стол телефона. При добавлении выберите сохранённый телевизор.")
            page.label("Пауза и следующий файл управляют плеером ВЕДРО по общей Wi-Fi сети. Кнопка «Пульт» открывает Bluetooth-пульт.")
            page.action("Добавить виджет") {
                // When pinning is unsupported or the request returns false, a toast explains how
                // to add the widget manually.
                if (manager.isRequestPinAppWidgetSupported) {
                    val widget = ComponentName(this, RemoteWidgetProvider::class.java)
                    if (!manager.requestPinAppWidget(widget, null, null)) Toast.makeText(this, "Добавьте ВЕДРО через меню «Виджеты» рабочего стола", Toast.LENGTH_LONG).show()
                } else Toast.makeText(this, "На рабочем столе удерживайте пустое место → Виджеты → ВЕДРО Экран", Toast.LENGTH_LONG).show()
            }
            return
        }
        val page = PageLayout(this, "Телевизор для виджета") { finish() }
        setContentView(page.root)
        page.label("Выберите ранее добавленный ТВ. Для быстрых команд включите на ТВ доверие этому телефону; новый доступ сам не разрешается.")
        val televisions = DeviceStore(this, "televisions").list()
        // With no televisions the loop below adds nothing, so only the hint and the button to open
        // the main screen appear.
        if (televisions.isEmpty()) {
            page.label("Сначала добавьте телевизор в ВЕДРО по QR-коду.")
            page.action("Открыть ВЕДРО") { startActivity(Intent(this, MainActivity::class.java)); finish() }
        }
        televisions.forEach { television ->
            page.action(television.name, R.drawable.ui_monitor) {
                // Saving before update lets the provider read the new television when it redraws
                // this widget.
                RemoteWidgetStore(this).save(id, television.id)
                RemoteWidgetProvider.update(this, id)
                setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
                finish()
            }
        }
    }
}
