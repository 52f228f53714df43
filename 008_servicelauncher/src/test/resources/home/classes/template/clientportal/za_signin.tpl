<p>za_signin</p>
