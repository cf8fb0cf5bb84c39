package win.nextbit.anynetgo.ui.components
