<APPLET CODE="ecl">
<PARAM NAME="CrosswordWidth" VALUE="4">
<PARAM NAME="CrosswordHeight" VALUE="4">
<PARAM NAME="LastHorizontalWord" VALUE="1">
<PARAM NAME="Words" VALUE="4">
<PARAM NAME="Word0" VALUE="OSBR">
<PARAM NAME="Word1" VALUE="QVNR">
<PARAM NAME="Word2" VALUE="OSXG">
<PARAM NAME="Word3" VALUE="BHPR">
<PARAM NAME="Clue0" VALUE="Red flower">
<PARAM NAME="Clue1" VALUE="Oak or elm">
<PARAM NAME="Clue2" VALUE="It keeps a plant in the ground (see 3 Across)">
<PARAM NAME="Clue3" VALUE="Border of a lawn">
<PARAM NAME="WordX0" VALUE="0">
<PARAM NAME="WordX1" VALUE="0">
<PARAM NAME="WordX2" VALUE="0">
<PARAM NAME="WordX3" VALUE="3">
<PARAM NAME="WordY0" VALUE="0">
<PARAM NAME="WordY1" VALUE="3">
<PARAM NAME="WordY2" VALUE="0">
<PARAM NAME="WordY3" VALUE="0">
</APPLET>
