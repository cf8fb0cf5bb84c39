package win.nextbit.torsatix.ui.components
