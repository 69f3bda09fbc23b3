package com.galtanix.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Draws one step of the roadmap list with its marker, connector line and labels.
@Composable private fun RoadmapRow(title:String, subtitle:String, active:Boolean, last:Boolean) {
  // The row height is pinned to its intrinsic minimum so the marker column's fillMaxHeight gets a
  // bounded height; without it the connector's weight has nothing to fill.
  Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement=Arrangement.spacedBy(16.dp), verticalAlignment=Alignment.Top) {
    Column(Modifier.width(22.dp).fillMaxHeight(), Arrangement.Top, Alignment.CenterHorizontally) {
      Box(Modifier.size(20.dp).background(if(active) T.blue else T.line, CircleShape), contentAlignment=Alignment.Center) {
        if(active) Box(Modifier.size(7.dp).background(Color.White, CircleShape))
      }
      // The connector fills all height below the marker, including the text's bottom padding, so
      // it reaches the next row's marker.
      if(!last) Box(Modifier.width(3.dp).weight(1f).background(if(active) T.blue else T.line))
    }
    // The 28dp gap also sets the connector's extra length.
    Column(Modifier.weight(1f).padding(bottom=if(last) 8.dp else 28.dp), verticalArrangement=Arrangement.spacedBy(7.dp)) {
      Text(title, style=T.text(18, FontWeight.Bold))
      Text(subtitle, style=T.text(16), color=T.muted)
  }}
}
