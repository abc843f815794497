package ru.braririo.screen

class UpdateActivity : ThemedActivity()
