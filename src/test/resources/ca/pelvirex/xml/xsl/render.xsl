<xsl:stylesheet xmlns:xsl="http://www.w3.org/1999/XSL/Transform" version="1.0">
	<xsl:output method="text"/>
	<xsl:param name="title"/>
	<xsl:param name="user"/>
	<xsl:template match="/page">
		<xsl:value-of select="concat($title, ':', result/name, ' x', result/qty, ':', $user)"/>
	</xsl:template>
</xsl:stylesheet>
