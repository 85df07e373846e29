<?xml version="1.0"?>
<gml:MultiGeometry xmlns:gml="http://www.opengis.net/gml" srsName="8307">
  <gml:geometryMember>
    <gml:Point><gml:coordinates>-122.4,37.8</gml:coordinates></gml:Point>
  </gml:geometryMember>
  <gml:geometryMember>
    <gml:LineString><gml:coordinates>0,0 10,5 20,0</gml:coordinates></gml:LineString>
  </gml:geometryMember>
  <gml:geometryMember>
    <gml:Polygon>
      <gml:outerBoundaryIs><gml:LinearRing>
        <gml:coordinates>0,0 10,0 10,10 0,10 0,0</gml:coordinates>
      </gml:LinearRing></gml:outerBoundaryIs>
      <gml:innerBoundaryIs><gml:LinearRing>
        <gml:coordinates>2,2 2,4 4,4 4,2 2,2</gml:coordinates>
      </gml:LinearRing></gml:innerBoundaryIs>
    </gml:Polygon>
  </gml:geometryMember>
  <gml:geometryMember>
    <gml:Box><gml:coordinates>20,20 25,30</gml:coordinates></gml:Box>
  </gml:geometryMember>
</gml:MultiGeometry>
