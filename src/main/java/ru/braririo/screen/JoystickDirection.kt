package ru.braririo.screen

enum class JoystickDirection(val symbol: String, val title: String) {
    UP("▲", "вверх"),
    RIGHT("▶", "вправо"),
    DOWN("▼", "вниз"),
    LEFT("◀", "влево"),
    OK("OK", "выбор"),
}
